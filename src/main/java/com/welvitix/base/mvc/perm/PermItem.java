/*
 * Holds one permission's name, description and module, returning fixed fallback text when the
 * description or module is null. Equality compares names only, so a list's contains treats two
 * items with the same name but different descriptions or modules as duplicates.
 */
package com.welvitix.base.mvc.perm;

public class PermItem {
	private String name = null;
	private String desc = null;
	private String modu = null; 
	public PermItem(String name, String desc){
		this.name = name;
		this.desc = desc;
	}
	public PermItem(String name, String desc, String modu){
		this.name = name;
		this.desc = desc;
		this.modu = modu;
	}

	public String getDesc() {
		if(desc == null){ return "未知名称"; }
		return desc;
	}

	public String getName() {
		return name;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append(name).append(":").append(desc);
		return buf.toString();
	}

	public boolean equals(Object obj){
		if(obj instanceof PermItem){
			PermItem perm = (PermItem) obj;
			return name.equals(perm.getName());
		}
		return false;
	}
	/**
	 * @return the module
	 */
	public String getModu() {
		if(modu == null){ return "未知模块"; }
		return modu;
	}
	 

}
