/*
 * A list that can grow and shrink, built on a UITablePanel whose position and size follow this
 * component. The constructor puts one row holding an add button. Each addItem inserts a row just
 * above it with a minus button, a padding cell and the item's component, and keeps the Item
 * (component plus reference) in items. The minus button removes both the Item and its row. Layout
 * and input calls are passed on to the table. After each add or remove the view recalculates its
 * dimensions.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.ui.scrollbar.UIScrollBarTheme;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class UIDynamicList<T extends UIComponent, R> extends UIComponent {

	/**
	 * Called by the add button to create the Item to append.
	 */
	public interface Provider<T extends UIComponent,R> {

		public Item<T,R> createNewItem();

	}

	/**
	 * Pairs the component shown in a row with a caller value of type R, so rows can be mapped back
	 * to data.
	 */
	public static class Item<T extends UIComponent,R> {

		private T component;
		private R reference;

		public Item ( T component, R reference ) {
			this.component = component;
			this.reference = reference;
		}

		public T getComponent ( ) {
			return component;
		}

		public R getReference ( ) {
			return reference;
		}

	}

	private UITablePanel table;
	private View view;
	private Sprite minusRestSprite;
	private Sprite minusHoverSprite;
	private DimensionProvider buttonSizeProvider;
	private DimensionProvider cellPaddingProvider;
	/**
	 * Kept in the same order as the item rows above the add row.
	 */
	private List<Item<T, R>> items;

	public UIDynamicList ( View view, UIScrollBarTheme theme, DimensionProvider horizontalSpacing, DimensionProvider verticalSpacing, DimensionProvider margin, DimensionProvider cell, Sprite addRestSprite, Sprite addHoverSprite, Sprite minusRestSprite, Sprite minusHoverSprite, DimensionProvider buttonSizeProvider, Provider<T, R> itemProvider ) {
		super();

		this.view = view;
		this.minusRestSprite = minusRestSprite;
		this.minusHoverSprite = minusHoverSprite;
		this.buttonSizeProvider = buttonSizeProvider;
		// One provider shared by every padding cell.
		this.cellPaddingProvider = new FactorDimensionProvider(this, 4, 0.01F, 0F);

		table = new UITablePanel(view, 3, 0, 0, theme, horizontalSpacing, verticalSpacing, margin, cell);
		table.getDefaultColumnStyle().setCellJustification(0);
		table.getDefaultColumnStyle().setCellAlignment(1);
		// The table's position and size follow this component through factor-1 providers, so
		// moving or resizing the list moves the table with it.
		table.getX().setProvider(new FactorDimensionProvider(this, 0, 1F, 0F));
		table.getY().setProvider(new FactorDimensionProvider(this, 1, 1F, 0F));
		table.getWidth().setProvider(new FactorDimensionProvider(this, 2, 1F, 0F));
		table.getHeight().setProvider(new FactorDimensionProvider(this, 3, 1F, 0F));

		// Create "add another item" button
		UIButton button = new UIButton(addRestSprite, addHoverSprite, new FactorDimensionProvider(this, 0, 0F, 0F), new Runnable() {
			@Override
			public void run ( ) {
				addItem(itemProvider.createNewItem());
			}
		});
		button.getWidth().setProvider(buttonSizeProvider);
		button.getHeight().setProvider(buttonSizeProvider);

		// This first row holds the add button and stays the last row, because addItem always
		// inserts before it.
		table.addRow();
		table.addComponent(button);
		table.addComponent(new UIPadding(cellPaddingProvider));
		table.addComponent(new UIPadding(cellPaddingProvider));

		items = new ArrayList<Item<T, R>>();
	}

	public void addItem ( T component, R reference ) {
		addItem(new Item<T, R>(component, reference));
	}

	/**
	 * Overload used by the add button and by addItem(component, reference).
	 */
	public void addItem ( final Item<T, R> item ) {
		items.add(item);
		// Inserts just before the last row, which holds the add button. With only that row, total
		// rows is 1, so the new row goes in at index 0 and the add row moves to index 1.
		final int rowIndex = table.getTotalRows() - 1;
		final UITablePanel.Row row = table.insertRow(rowIndex);

		// Create minus button
		UIButton button = new UIButton(minusRestSprite, minusHoverSprite, new FactorDimensionProvider(this, 0, 0F, 0F), new Runnable() {
			@Override
			public void run ( ) {
				// The Item and Row captured at creation are removed together, so items and the
				// table rows stay in step.
				items.remove(item);
				row.remove();

				try {
					view.recalculateDimensions();
				} catch ( Exception exception ) {
				}
			}
		});
		button.getWidth().setProvider(buttonSizeProvider);
		button.getHeight().setProvider(buttonSizeProvider);

		// These three components fill the new row in order: minus button, padding cell, item
		// component.
		table.addComponent(button);
		table.addComponent(new UIPadding(cellPaddingProvider));
		table.addComponent(item.getComponent());

		try {
			view.recalculateDimensions();
		} catch ( Exception exception ) {
		}
	}

	public int getTotalItems ( ) {
		return items.size();
	}

	public Item<T, R> getItem ( int index ) {
		return items.get(index);
	}

	@Override
	protected boolean onRecalculatePositions ( View view ) throws Exception {
		// The table's X and Y are worked out from this component before the table lays out its own
		// children, which rely on them.
		table.getX().calculateValue(table);
		table.getY().calculateValue(table);
		return table.onRecalculatePositions(view);
	}

	@Override
	protected boolean onRecalculateSizes ( View view ) throws Exception {
		table.getWidth().calculateValue(table);
		table.getHeight().calculateValue(table);

		boolean result = table.onRecalculateSizes(view);

		// The table's measured bounds are copied over, so parents see the content size of this
		// list.
		setInnerBoundWidth(table.getInnerBoundWidth());
		setInnerBoundHeight(table.getInnerBoundHeight());

		return result;
	}

	@Override
	protected boolean onDrag ( Vector2f position, boolean pressed ) {
		return table.onDrag(position, pressed);
	}

	@Override
	protected boolean onScroll ( Vector2f position, int amount ) {
		return table.onScroll(position, amount);
	}

	@Override
	protected boolean onSwipe ( Vector2f start, Vector2f end ) {
		return table.onSwipe(start, end);
	}

	@Override
	protected boolean onTouchDrag ( Vector2f position, Vector2f delta ) {
		return table.onTouchDrag(position, delta);
	}

	@Override
	protected boolean onPinchZoom ( Vector2f position, float scale ) {
		return table.onPinchZoom(position, scale);
	}

	@Override
	protected void onKey ( Vector2f position, int key, boolean down ) {
		table.onKey(position, key, down);
	}

	@Override
	protected UIComponent onHover ( Vector2f position ) {
		return table.onHover(position);
	}

	@Override
	protected UIComponent onSelection ( Vector2f position, boolean down ) {
		return table.onSelection(position, down);
	}

	@Override
	protected void deregisterComponents ( ) {
		table.deregisterComponents();
	}

	@Override
	protected void deregisterElements ( ) {
		table.deregisterElements();
	}

	@Override
	protected void deregisterViews ( ) {
		// N/A
	}

	@Override
	protected void onAddedToParent ( UIPanel parent ) {
		super.onAddedToParent(parent);
		// The table gets this list's parent, not this list, so its registrations go straight to
		// the same panel.
		table.onAddedToParent(parent);
	}

	@Override
	public float getInnerBoundHeight ( ) {
		// Reads the table directly rather than the stored copy, so the value is current even
		// before the next size pass.
		return table.getInnerBoundHeight();
	}

}
