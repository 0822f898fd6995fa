/*
 * Describes one tree node by name, type and moref, with its parent, an optional folder moref and a
 * list of morefs whose meaning depends on the type. The shorter constructors chain into the
 * nine-argument one, which sets the has-flags once from its arguments; the getters and toString
 * only read them.
 */
package com.soltevo.kamino.server.duplicator;

import java.util.List;

public class VcTreeItem 
{
	
	private String name;
	private String type;
	private String itemMoref;
	private boolean readyState;
	private List<String> children;
	private List<String> datastores;
	private String parentMoref;
	private String folderMoref;
	private boolean hasChildren = false;
	private boolean hasChildrenInFolder = false;
	private boolean isNfs;
	private boolean hasDatastores;
	private String dsUrl; // dataStoreURL
	
	public VcTreeItem(String name, String type, String itemMoref, boolean isNfs, String dsUrl){
		// For items with no list or folder: the parent is the literal string "orphan" and the item
		// is not ready, so hasChildren, hasDatastores and hasChildrenInFolder all stay false.
		this(name, type, itemMoref, null, "orphan", null, false, isNfs, dsUrl);
	}
	
	VcTreeItem(String name, String type, String itemMoref, List<String> datastores, String parentMoref, String folderMoref){
		this(name, type, itemMoref, datastores, parentMoref, folderMoref, false, false, null);
	}
	
	VcTreeItem(String name, String type, String itemMoref, 
			List<String> datastores, String parentMoref, String folderMoref, boolean readyState){
		this(name, type, itemMoref, datastores, parentMoref, folderMoref, readyState, false, null);
	}
	
	VcTreeItem(String name, String type, String itemMoref, 
			List<String> datastores, String parentMoref, String folderMoref, boolean readyState, boolean isNfs, String dsUrl){
		this.name =  name;
		this.type = type;
		this.readyState = readyState;
		this.itemMoref = itemMoref;
		this.parentMoref = parentMoref;
		this.folderMoref = folderMoref;
		// For a HostSystem the list holds its datastores, otherwise its children
		if(type.equals("HostSystem")){
			this.datastores = datastores;
			this.children = null;
			if(this.datastores == null || this.datastores.isEmpty()) hasDatastores = false;
			else hasDatastores = true;
		}
		else{
			this.children = datastores;
			this.datastores = null;
			if(datastores == null || datastores.isEmpty()) hasChildren = false;
			else{
				hasChildren  = true;
			}
		}
		this.isNfs = isNfs;
		
		this.dsUrl = dsUrl;
		
		// This flag depends only on folderMoref being non-null, and all three flags are fixed at
		// this point, so later adding to or clearing the stored list does not change them.
		if(folderMoref != null) hasChildrenInFolder = true;
	}
	
	public boolean isNfs()
	{
		return isNfs;
	}
	
	public String getDsUrl()
	{
		return dsUrl;
	}

	public List<String> getDatastores() {
		return datastores;
	}

	public boolean hasDatastores() {
		return hasDatastores;
	}

	public boolean isReady() {
		return readyState;
	}
	
	public boolean hasChildren(){
		return hasChildren;
	}

	public String getName() {
		return name;
	}
	
	public String getMoref(){
		return itemMoref;
	}

	public List<String> getChildren() {
		return children;
	}

	public String getParentMoref() {
		return parentMoref;
	}

	public String getType() {
		return type;
	}
	
	public String getFolderMoref(){
		return folderMoref;
	}
	
	public boolean hasChildrenInFolder(){
		return hasChildrenInFolder;
	}
	
	@Override
	public String toString(){
		StringBuilder s = new StringBuilder();
		s.append("VcTreeItem:::: ");
		s.append("Name: " + this.getName());
		s.append(" Type: " + this.getType());
		s.append(" MOR: " + this.getMoref());
		s.append(" Parent: " + this.getParentMoref());
		
		// The ready status is printed only for HostSystem items, and the URL only when isNfs is
		// set.
		if(this.getType().equals("HostSystem")){
			if(isReady()) s.append(" Status: ready!");
			else s.append(" Status: NOT ready...");
		}
		if(hasChildrenInFolder()) {
			s.append("\n \\- Children in Folder: " + this.getFolderMoref());
			s.append("\n");
		}
		if(hasChildren()) {
			for(String child : this.getChildren()) {
				s.append("\n   \\- Child: " + child);
			}	
			s.append("\n");
		}
		if(hasDatastores()) {
			for(String datastore : this.getDatastores()) {
				s.append("\n   \\- Datastores: " + datastore);
			}	
			s.append("\n");
		}
		if(isNfs()) {
			s.append("\n URL: " + this.getDsUrl());
			s.append("\n");
		}
		
		s.append("\n");
		
		return s.toString(); 
	}
	
}
