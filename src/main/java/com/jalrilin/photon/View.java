package com.jalrilin.photon;

import com.jalrilin.photon.camera.DirectionalCamera;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.SurfaceFilter;
import com.jalrilin.photon.mesh.SurfaceProximity;
import com.jalrilin.photon.mesh.SurfaceSelection;
import com.jalrilin.photon.mesh.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * A view is an element that renders through one perspective and holds elements and nested
 * sub-views. Its selection methods cast a ray or a box through that perspective's camera.
 */
public class View extends Element
{	
	/**
	 * The parent view of this view
	 */
	private View parent;
	
	/**
	 * The perspective this view will render to
	 */
	private Perspective perspective;
	
	/**
	 * The list of elements rendered by this view
	 */
	private ArrayList<Element> elements;
	
	/**
	 * The list of views for specifying sub views of this view
	 */
	private ArrayList<View> views;
	
	/**
	 * This view dimension adapter
	 */
	private ViewDimensionAdapter dimensionAdapter;
	
	/**
	 * Visibility flag
	 */
	private boolean visible;
	
	/**
	 * Camera used for selection boxes
	 */
	private DirectionalCamera selectionBoxCamera;
	
	/**
	 * Filter used for selection boxes
	 */
	private SurfaceFilter selectionBoxFilter;
	
	/**
	 * Constructor for a perspective view
	 * 
	 * @param perspective to render with
	 */
	public View(Perspective perspective)
	{
		// All four dimensions stay zero until they are set or recalculated.
		this(perspective,
		new Dimension(0.0f),
		new Dimension(0.0f),
		new Dimension(0.0f),
		new Dimension(0.0f));
	}
	
	/**
	 * Extended constructor for a view with dimensions
	 * 
	 * @param perspective to render with
	 * @param width for the view
	 * @param height for the view
	 * @param x for the view
	 * @param y for the view
	 */
	public View(Perspective perspective,Dimension width, Dimension height, Dimension x, Dimension y)
	{
		super(width,height,x,y);
		
		this.perspective = perspective;
		
		this.elements = new ArrayList<Element>();
		this.views = new ArrayList<View>();
		
		// The default layout recalculates every element. registerDimensionAdapter replaces it.
		this.dimensionAdapter = new DefaultViewDimensionAdapter();
		
		this.visible = true;
		
		this.selectionBoxCamera = new DirectionalCamera(1.0f,100.0f);
		this.selectionBoxFilter = new SurfaceFilter();
	}
	
	/**
	 * Sets the parent view of this view
	 * 
	 * @param parent to set
	 */
	protected void setParent(View parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Specifies the adapter used to layout all the elements within this view
	 * 
	 * @param dimensionAdapter to register for this view
	 * @return a registration that can be used to deregister the adapter
	 */
	public DimensionViewAdapterRegistration registerDimensionAdapter(ViewDimensionAdapter dimensionAdapter)
	{
		// Only one adapter is active at a time. Registering replaces the previous one without
		// notice.
		this.dimensionAdapter = dimensionAdapter;
		
		return new DimensionViewAdapterRegistration(dimensionAdapter);
	}
	
	/**
	 * Obtains the perspective this view renders to
	 * 
	 * @return the perspective
	 */
	public Perspective getPerspective()
	{
		return this.perspective;
	}
	
	/**
	 * Obtains the visibility of the view
	 * 
	 * @return true if the view is visible, false otherwise
	 */
	public boolean isVisible()
	{
		return this.visible;
	}
	
	/**
	 * Sets the visibility of the view
	 * 
	 * @param visible - set to true for showing the view
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	/**
	 * Recalculates the sizes and positions of all items. Call this if your view is changing size or position
	 */
	public void recalculateDimensions() throws Exception
	{
		// Order matters. This view's size and position come first, then the viewport from the new
		// size, then element layout, and sub-views last so they run after this view's values are
		// updated. Visibility is not checked.
		super.recalculateSize();
		super.recalculatePosition();
		
		this.perspective.setViewport(this.getWidth().getValue(),this.getHeight().getValue());
		
		this.dimensionAdapter.onCalculateDimensions();
		
		for(int i=0;i<this.views.size();i++)
		{
			this.views.get(i).recalculateDimensions();
		}
	}
	
	/**
	 * Adds an element to the view
	 * 
	 * @param element to add
	 */
	public void addElement(Element element) throws Exception
	{
		this.elements.add(element);
		
		// The element is laid out before onAddedToView, so the callback sees a valid size and
		// position.
		element.recalculateSize();
		element.recalculatePosition();
		
		element.onAddedToView();
	}
	
	/**
	 * Removes an element from the view
	 * 
	 * @param element to remove
	 */
	public void removeElement(Element element) throws Exception
	{
		// onRemovedFromView runs even if the element was not in this view.
		this.elements.remove(element);
		
		element.onRemovedFromView();
	}
	
	/**
	 * Removes all elements from the view
	 */
	public void removeAllElements() throws Exception
	{
		// Callbacks run while the list is being iterated, so one that adds or removes elements
		// here throws ConcurrentModificationException. The list is cleared only after every
		// callback returns; if one throws, all elements stay.
		for(Element element : this.elements)
		{
			element.onRemovedFromView();
		}
		
		this.elements.clear();
	}
	
	/**
	 * Adds the provided view to this view
	 * 
	 * @param view to be added
	 */
	public void addView(View view)
	{
		this.views.add(view);
		
		// The parent is set before notifying, and the notification starts at this view and climbs
		// through its parents.
		view.setParent(this);
		
		this.viewAdded(view);
	}
	
	/**
	 * Removes the provided view from the view
	 * 
	 * @param view to be removed
	 */
	public void removeView(View view)
	{
		this.views.remove(view);
		
		// The removed view is detached first, so the notification climbs from this view, not from
		// the removed one.
		view.setParent(null);
		
		this.viewRemoved(view);
	}
	
	/**
	 * Obtains a reference to the views
	 * 
	 * @return the views
	 */
	protected ArrayList<View> getViews()
	{
		return this.views;
	}
	
	/**
	 * Obtains a reference to all of the elements
	 * 
	 * @return the elements
	 */
	protected ArrayList<Element> getElements()
	{
		return this.elements;
	}
	
	/**
	 * Called when a view is added to this view or any of its sub views
	 * 
	 * @param view that was added
	 */
	protected void viewAdded(View view)
	{
		// Forwards up to the top view. In this class the top view does nothing further with it.
		if(this.parent!=null)
		{
			this.parent.viewAdded(view);
		}
	}
	
	/**
	 * Called when a view is removed from this view or any of its sub views
	 * 
	 * @param view that was removed
	 */
	protected void viewRemoved(View view)
	{
		if(this.parent!=null)
		{
			this.parent.viewRemoved(view);
		}
	}
	
	/**
	 * Selects the surface that lies directly under the provided location (if any)
	 * 
	 * @param location in screen coordinates of the selection point
	 * @param surfaces to examine
	 * @return the surface if a surface was selected, null otherwise
	 */
	public SurfaceSelection selectSurface(Vector2f location,List<Surface> surfaces) throws Exception
	{
		return this.selectSurface(location,surfaces, null);
	}
	
	/**
	 * Selects the surface that lies directly under the provided location (if any)
	 * 
	 * @param location in screen coordinates of the selection point
	 * @param surfaces to examine
	 * @param cameraTransform is the transform that was used when drawing the camera
	 * @return the surface if a surface was selected, null otherwise
	 */
	public SurfaceSelection selectSurface(Vector2f location,List<Surface> surfaces, Matrix4f cameraTransform) throws Exception
	{
		// The eye position is copied, so the intersection maths cannot alter the camera's own
		// vector.
		Vector3f eye = new Vector3f(this.perspective.getCamera().getEyePosition());
		// The ray points from the eye toward the world point under the screen location. It is not
		// normalised here, so hit distances are multiples of its length. That is still fine for
		// comparison, because every surface is tested with the same ray.
		Vector3f rayDirectionVector = this.getPickRay(PhotonUtils.getWorldPoint(location,this.perspective), eye);
		
		// Store closest surface to camera
		SurfaceSelection selectedSurface = null;
		
		// Test each triangle for intersection
		for(int i=0;i<surfaces.size();i++)
		{
			SurfaceSelection test = new SurfaceSelection(surfaces.get(i));
			
			this.testRaySurfaceIntersection(rayDirectionVector,eye,test,cameraTransform);
			
			// A negative distance, meaning a hit behind the eye, is skipped. Strict less-than
			// keeps the earlier surface on a tie.
			if(test.getDistanceFromCamera()>=0.0f && (selectedSurface==null || test.getDistanceFromCamera()<selectedSurface.getDistanceFromCamera()))
			{
				selectedSurface = test;
			}
		}
		
		return selectedSurface;
	}
	
	/**
	 * Selects the surface that lies directly under the provided location (if any) and returns what point is closest to the provided location, note it is normally a better idea to use selectSurface
	 * 
	 * @param location in screen coordinates of the selection point
	 * @param surfaces to examine
	 * @return the surface if a surface was selected, null otherwise, the vertexes are sorted in ascending order by distance from the location
	 */
	public SurfaceProximity selectClosestSurface(Vector2f location,List<Surface> surfaces) throws Exception
	{
		return this.selectClosestSurface(location,surfaces,null);
	}
	
	/**
	 * Selects the surface that lies directly under the provided location (if any) and returns what point is closest to the provided location, note it is normally a better idea to use selectSurface
	 * 
	 * @param location in screen coordinates of the selection point
	 * @param surfaces to examine
	 * @param cameraTransform is the transform that was used when drawing the camera
	 * @return the surface if a surface was selected, null otherwise, the vertexes are sorted in ascending order by distance from the location
	 */
	public SurfaceProximity selectClosestSurface(Vector2f location,List<Surface> surfaces, Matrix4f cameraTransform)
	{
		Comparator<SelectionPointDistance> comparator = new SelectionPointDistanceComparator();
		
		Vector3f eye = new Vector3f(this.perspective.getCamera().getEyePosition());
		Vector3f rayDirectionVector = this.getPickRay(PhotonUtils.getWorldPoint(location,this.perspective), eye);
		
		// Store closest surface to camera and the distance to camera
		SurfaceSelection selectedSurface = null;
		
		// Despite its name, this holds the nearest hit distance found so far.
		float largestDistance = -1.0f;
		
		// Test each surface for intersection
		for(int i=0;i<surfaces.size();i++)
		{
			Surface test = surfaces.get(i);
			SurfaceSelection surfaceSelection = new SurfaceSelection(test);
			
			// Test if the ray intersects with the surface
			this.testRaySurfaceIntersection(rayDirectionVector,eye,surfaceSelection,cameraTransform);
			
			// If we hit the surface
			if(surfaceSelection.getDistanceFromCamera()>=0.0f)
			{
				// If no other surface was hit
				if(selectedSurface==null)
				{
					largestDistance = surfaceSelection.getDistanceFromCamera();
					
					selectedSurface = surfaceSelection;
				}
				else if(surfaceSelection.getDistanceFromCamera()<largestDistance)
				{
					largestDistance = surfaceSelection.getDistanceFromCamera();
					
					selectedSurface = surfaceSelection;
				}
			}
		}
		
		if(selectedSurface!=null)
		{
			// Calculate point of intersection
			Vector3f intersectionPoint = PhotonUtils.convertBarycentricsToCartesian(selectedSurface.getSurface(), selectedSurface.getBarycentricU(), selectedSurface.getBarycentricV());
			
			ArrayList<SelectionPointDistance> pointDistances = new ArrayList<SelectionPointDistance>();
			pointDistances.add(new SelectionPointDistance(selectedSurface.getSurface().getVertexA(),PhotonUtils.getDistance(intersectionPoint,selectedSurface.getSurface().getVertexA().getLocation())));
			pointDistances.add(new SelectionPointDistance(selectedSurface.getSurface().getVertexB(),PhotonUtils.getDistance(intersectionPoint,selectedSurface.getSurface().getVertexB().getLocation())));
			pointDistances.add(new SelectionPointDistance(selectedSurface.getSurface().getVertexC(),PhotonUtils.getDistance(intersectionPoint,selectedSurface.getSurface().getVertexC().getLocation())));
			
			// Vertices are sorted nearest first. For example, A 2.0, B 0.5 and C 1.2 give B, C, A.
			// Collections.sort is stable, so tied vertices keep the order A, B, C.
			Collections.sort(pointDistances,comparator);
			
			return new SurfaceProximity(selectedSurface.getSurface(),new Vertex[]{pointDistances.get(0).getPoint(),pointDistances.get(1).getPoint(),pointDistances.get(2).getPoint()});
		}
		
		return null;
	}
	
	/**
	 * Selects all surfaces within the provided corners
	 * 
	 * @param corner1 for the selection box
	 * @param corner2 for the selection box
	 * @param surfaces to be tested against
	 * @return a list of all the selected surfaces, the caller of this method is free to mutate the returned list
	 */
	public ArrayList<Surface> selectSurfaces(Vector2f corner1,Vector2f corner2,List<Surface> surfaces) throws Exception
	{
		// The box camera is rebuilt from the current perspective camera on every call.
		this.setupSelectionBoxCamera(corner1, corner2);
		
		this.selectionBoxFilter.setupFilter(this.selectionBoxCamera);
		
		Vector3f projectionVector = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(this.perspective.getCamera().getView(),this.perspective.getCamera().getEyePosition()));
		
		// A fresh list is made on every call, so the caller may change it.
		ArrayList<Surface> selectedSurfaces = new ArrayList<Surface>();
		
		for(int i=0;i<surfaces.size();i++)
		{
			Surface surface = surfaces.get(i);
			
			Vector3f surfaceNormal = PhotonUtils.calculateSurfaceNormal(surface);
			
			// A normal more than 90 degrees from the view direction points back toward the camera.
			// Only such front faces that also lie inside the frustum are kept.
			float angleFromCamera = (float)Math.toDegrees(PhotonUtils.getAngleBetweenVectors(surfaceNormal,projectionVector));
			
			if(angleFromCamera<270 && angleFromCamera>90 && this.selectionBoxFilter.surfaceInFrustum(surface))
			{
				selectedSurfaces.add(surface);
			}
		}

		return selectedSurfaces;
	}
	
	/**
	 * Configures the selection box camera to emulate a box between the two corners
	 * 
	 * @param corner1 is the first corner of the box
	 * @param corner2 is the second corner of the box
	 */
	private void setupSelectionBoxCamera(Vector2f corner1,Vector2f corner2)
	{
		// corner1 is expected left of corner2 and with the larger screen y. For example, corner1
		// (100, 300) and corner2 (300, 200) give width 200, height 100 and middle (200, 250). A
		// zero height makes the aspect ratio infinite and the field of view zero.
		float width = corner2.getX()-corner1.getX();
		float height = corner1.getY()-corner2.getY();
		
		float xMiddle = (width/2) + corner1.getX();
		float yMiddle = (height/2) + corner2.getY();

		// The field of view is scaled by the box's share of the view height. For example, 60 with
		// a 100 pixel box in a 600 pixel view gives 10.
		float fieldOfView = this.perspective.getCamera().getFieldOfView() * (height/this.getHeight().getValue());
	
		Vector3f middle = PhotonUtils.getWorldPoint(new Vector2f(xMiddle,yMiddle), this.perspective);
		
		this.selectionBoxCamera.setMinimumDrawDistance(this.perspective.getCamera().getMinimumDrawDistance());
		this.selectionBoxCamera.setMaximumDrawDistance(this.perspective.getCamera().getMaximumDrawDistance());
		this.selectionBoxCamera.setAspectRatio(width/height);
		this.selectionBoxCamera.setFieldOfView(fieldOfView);
		
		// The box camera looks from the main camera's eye toward the world point under the box
		// centre.
		this.selectionBoxCamera.getView().set(middle);
		
		this.selectionBoxCamera.getEyePosition().set(this.perspective.getCamera().getEyePosition());
		
		// update runs last so the camera reflects every value set above.
		this.selectionBoxCamera.update();
	}
	
	/**
	 * Gets the vector from the eye position towards the provided world location
	 * 
	 * @param location in world coordinates of the selection point
	 * @param eye is the position of the camera
	 * @return the resulting pick ray, which is effectively the viewing vector
	 */
	private Vector3f getPickRay(Vector3f location, Vector3f eye)
	{
		return PhotonUtils.getProjectionVector(location,eye);
	}
	
	/**
	 * Tests the provided surface for intersection against the provided ray, if the surface is intersected, the provided result is updated
	 * 
	 * @param ray is the ray describing the vector to test with expressed as the ray direction
	 * @param eye is the position of the camera
	 * @param result for storing the result if this surface is intersected
	 * @param cameraTransform is the transform used by the camera when drawing
	 */
	private void testRaySurfaceIntersection(Vector3f ray, Vector3f eye, SurfaceSelection result, Matrix4f cameraTransform)
	{
		Vector3f vertexA;
		Vector3f vertexB;
		Vector3f vertexC;
		
		// Without a transform, the vertex locations are used directly.
		if(cameraTransform == null)
		{
			vertexA = result.getSurface().getVertexA().getLocation();
			vertexB = result.getSurface().getVertexB().getLocation();
			vertexC = result.getSurface().getVertexC().getLocation();
		}
		else
		{
			// w is 1 so translation applies. The result's w is dropped without division, so the
			// transform should be affine.
			Vector4f vertexAConvert = Matrix4f.transform(cameraTransform, new Vector4f(result.getSurface().getVertexA().getLocation().getX(),result.getSurface().getVertexA().getLocation().getY(),result.getSurface().getVertexA().getLocation().getZ(),1), new Vector4f());
			vertexA = new Vector3f(vertexAConvert.getX(),vertexAConvert.getY(),vertexAConvert.getZ());
			
			Vector4f vertexBConvert = Matrix4f.transform(cameraTransform, new Vector4f(result.getSurface().getVertexB().getLocation().getX(),result.getSurface().getVertexB().getLocation().getY(),result.getSurface().getVertexB().getLocation().getZ(),1), new Vector4f());
			vertexB = new Vector3f(vertexBConvert.getX(),vertexBConvert.getY(),vertexBConvert.getZ());

			Vector4f vertexCConvert = Matrix4f.transform(cameraTransform, new Vector4f(result.getSurface().getVertexC().getLocation().getX(),result.getSurface().getVertexC().getLocation().getY(),result.getSurface().getVertexC().getLocation().getZ(),1), new Vector4f());
			vertexC = new Vector3f(vertexCConvert.getX(),vertexCConvert.getY(),vertexCConvert.getZ());
		}
		
		// Compute vectors along two edges of the triangle
		Vector3f vertex0to1 = new Vector3f();
		Vector3f vertex0to2 = new Vector3f();
		// Möller–Trumbore ray/triangle test, using the two edges that leave vertex A.
		Vector3f.sub(vertexB,vertexA, vertex0to1);
		Vector3f.sub(vertexC,vertexA, vertex0to2);
		 
		// Begin calculating determinant - also used to calculate U parameter
		Vector3f pvec = new Vector3f();
		Vector3f.cross(ray, vertex0to2, pvec);
			 
		// If determinant is near zero, ray lies in plane of triangle
		float det = Vector3f.dot(pvec, vertex0to1);

		// A near-zero determinant means the ray is parallel to the triangle's plane. Only the
		// magnitude is checked, so triangles of either winding can be hit.
		if (det > -0.0000001f && det < 0.0000001f)
		{
			return;
		}
		
		float invDet = 1.0f / det;
		 
		// Calculate distance from vertex A to ray origin
		Vector3f tvec = new Vector3f();
		Vector3f.sub(eye, vertexA, tvec);
		 
		// Calculate U parameter and test bound
		float u = Vector3f.dot(pvec, tvec) * invDet;
		// u and v weight vertices B and C. The hit lies inside only if u >= 0, v >= 0 and u + v <=
		// 1.
		if (u < 0.0f || u > 1.0f)
		   return;
		 
		 // Prepare to test V parameter
		Vector3f qvec = new Vector3f();
		Vector3f.cross(tvec, vertex0to1, qvec);
		 
		// Calculate V parameter and test bound
		float v = Vector3f.dot(ray, qvec) * invDet;
		// For example, u 0.2 with v 0.3 is inside, while u 0.7 with v 0.4 sums to 1.1 and misses.
		if (v < 0.0f || u + v > 1.0f)
			return;
		 
		// Calculate the distance along the ray to the intersection
		float distance = Vector3f.dot(qvec, vertex0to2) * invDet;
		 
		// These are written only on a hit. A miss leaves the result with whatever distance it was
		// created with.
		result.setDistanceFromCamera(distance);
		result.setBarycentricU(u);
		result.setBarycentricV(v);
	}
	
	/**
	 * Default view dimension adapter that recalculates the size and then the position of every element
	 *
	 */
	private class DefaultViewDimensionAdapter implements ViewDimensionAdapter
	{
		@Override
		public void onCalculateDimensions() throws Exception
		{
			// All sizes are computed before any position, so no position is worked out while
			// another element's size is stale.
			for(int i=0;i<elements.size();i++)
			{
				elements.get(i).recalculateSize();
			}

			for(int i=0;i<elements.size();i++)
			{
				elements.get(i).recalculatePosition();
			}
		}
	}
	
	/**
	 * This class allows registered dimensions to be deregistered
	 *
	 */
	public class DimensionViewAdapterRegistration
	{
		/**
		 * This holds a reference to the ViewDimensionAdapter that was registered
		 */
		private ViewDimensionAdapter registeredAdapter;
		
		public DimensionViewAdapterRegistration(ViewDimensionAdapter registeredAdapter)
		{
			this.registeredAdapter = registeredAdapter;
		}
		
		/**
		 * This deregisters the ViewDimensionAdapter that was registered
		 */
		public void deregister()
		{
			// The default is restored only if this registration's adapter is still the current
			// one, so an older registration cannot undo a newer one. Calling it twice is harmless.
			if(dimensionAdapter.equals(this.registeredAdapter))
			{
				dimensionAdapter = new DefaultViewDimensionAdapter();
			}
		}
	}
	
	/**
	 * This class stores a vertex and a distance used during selectClosestSurface
	 *
	 */
	private class SelectionPointDistance
	{
		private Vertex point;
		/**
		 * A boxed Float lets the comparator use Float.compareTo, which also gives NaN a fixed
		 * place after all numbers.
		 */
		private Float distance;
		
		private SelectionPointDistance(Vertex point, Float distance)
		{
			this.point = point;
			this.distance = distance;
		}
		
		public Vertex getPoint()
		{
			return this.point;
		}
		
		public Float getDistance()
		{
			return this.distance;
		}
	}
	
	/**
	 * This class compares SelectionPointDistances based on the distance parameter held within them
	 *
	 */
	private class SelectionPointDistanceComparator implements Comparator<SelectionPointDistance>
	{	
		@Override
		public int compare(SelectionPointDistance first, SelectionPointDistance second)
		{
			// Orders by ascending distance.
			return first.getDistance().compareTo(second.getDistance());
		}
	}
}
