/*
 * Offers the current player a redraw. It builds a toggle button tied to RedrawOptionTask and
 * places it beside the last card in that player's hand. The button goes into the overlay panel and
 * the shared standardUIComponents list. A how-to-play tip is shown whose completion task is
 * ClearGameActionTask. For any other player index, the action only clears gameActionRunning.
 * Exceptions while building go to uiContext.onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;

import org.lwjgl.util.vector.Vector3f;

class RedrawOfferAction implements Runnable
{
	private final int playerIndex;
	final MatchEventListener outer;

	RedrawOfferAction(
		final MatchEventListener outer,
		final int playerIndex )
	{
		super(  );

		this.outer = outer;
		this.playerIndex = playerIndex;
	}

	public void run(  )
	{
		// The offer applies only to the player whose turn it is. For anyone else, no button or tip
		// is made, and the running flag is cleared here.
		if( this.playerIndex != this.outer.state.currentPlayerIndex )
		{
			this.outer.state.gameActionRunning = false;
			return;
		}

		try
		{
			// The button's task is a RedrawOptionTask built around this action, so it can reach
			// the same state through outer.
			this.outer.state.redrawOptionButton = this.outer.state.uiContext.getTheme(  )
				.createButton(
					this.outer.state.uiContext.getTheme(  ).getToggleButtonStyle(  ),
					"ui-button-redraw",
					this.outer.state.uiContext.getStringProvider(  ).getString( "menu_string__111" ),
					new RedrawOptionTask( this ) );

			// Anchor the button next to the last card in the current player's hand
			final Vector3f origin =
				this.outer.state.players[this.outer.state.currentPlayerIndex].handCardEntities.get(
					this.outer.state.players[this.outer.state.currentPlayerIndex].handCardEntities.size(  ) -
						1 ).getAnchor(  ).getEntity(  ).getLocation(  );

			// X is the sum of two providers: the card's world point projected through the engine's
			// perspective, plus a FactorDimensionProvider. The button therefore follows the card's
			// screen position horizontally.
			this.outer.state.redrawOptionButton.getX(  ).setProvider( new SumDimensionProvider(
				new DimensionProvider[] {
					new WorldPointDimensionProvider(
						this.outer.state.graphicsContext.getEngine(  ).getPerspective(  ),
						origin,
						0 ),
					new FactorDimensionProvider(
						2,
						0.5f,
						0.0f ) } ) );
			// Y comes from a single FactorDimensionProvider over the engine, so the vertical
			// placement does not depend on the card.
			this.outer.state.redrawOptionButton.getY(  )
				.setProvider(
					new FactorDimensionProvider(
						this.outer.state.graphicsContext.getEngine(  ),
						3,
						0.08f,
						0.0f ) );

			// Adding to the overlay panel puts the button on screen. The standardUIComponents list
			// also holds it in the shared state.
			this.outer.state.overlayPanel.addComponent( this.outer.state.redrawOptionButton );
			this.outer.state.standardUIComponents.add( this.outer.state.redrawOptionButton );

			// The tip text is string 12, then a line of two parts, then string 17 after a blank
			// line. Each part is picked by isTouchScreen: 13 or 14, then 15 or 16.
			this.outer.state.uiContext.getTheme(  )
				.displayTip(
					"how-to-play-card",
					this.outer.state.uiContext.getStringProvider(  ).getString( "tip_string__12" ) +
						"\n" +
						( this.outer.state.uiContext.isTouchScreen(  ) ?
							this.outer.state.uiContext.getStringProvider(  ).getString( "tip_string__13" ) :
							this.outer.state.uiContext.getStringProvider(  ).getString( "tip_string__14" ) ) +
						" " +
						( this.outer.state.uiContext.isTouchScreen(  ) ?
							this.outer.state.uiContext.getStringProvider(  ).getString( "tip_string__15" ) :
							this.outer.state.uiContext.getStringProvider(  ).getString( "tip_string__16" ) ) +
						"\n\n" +
						this.outer.state.uiContext.getStringProvider(  ).getString( "tip_string__17" ),
					new ClearGameActionTask( this ) );

			// Recalculation runs after the providers are set and the button is added, so the new
			// providers are included when dimensions are worked out.
			this.outer.state.graphicsContext.getEngine(  ).recalculateDimensions(  );
		}
		catch( final Exception e )
		{
			// On this error path gameActionRunning is left unchanged, unlike the wrong-player
			// branch.
			this.outer.state.uiContext.onError( e );
		}

		return;
	}
}
