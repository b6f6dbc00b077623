/*
 * Groups every indexed attachment that shares one model, as built by Entities; the list is
 * returned live, and Entities discards a set once it is empty.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.mesh.MeshModel;

import java.util.ArrayList;

public class MeshAttachmentSet {

	private MeshModel					model;
	private ArrayList<MeshAttachment>	attachments;
	
	public MeshAttachmentSet(MeshModel model) {
		this.model			= model;
		this.attachments	= new ArrayList<>();
	}
	
	public MeshModel getModel() {
		return this.model;
	}
	
	public ArrayList<MeshAttachment> getAttachments() {
		return this.attachments;
	}
}
