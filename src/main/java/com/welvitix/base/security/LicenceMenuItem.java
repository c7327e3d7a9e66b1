/*
 * Menu items that carry a licence limit and, when a maximum is set, track the sessions using the
 * module, invalidating the oldest once the maximum is exceeded. The copy constructor deep-copies a
 * plain menu tree and sets parent links.
 */
package com.welvitix.base.security;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class LicenceMenuItem extends MenuItem {

	public LicenceMenuItem(String code, String name) {
		
		super(code,name);
		
	}
	
	public LicenceMenuItem(String code, String name, Integer max) {
		
		super(code,name,max);
		
	}
	
	public LicenceMenuItem(MenuItem item) {
		
		super(item.getCode(),item.getName(),item.getMax());
		
		_hasMax = item.hasMax();

		List list = item.getItems();

        for (int i = 0; i < list.size(); i++) {
        	
        	
        	LicenceMenuItem it = new LicenceMenuItem((MenuItem)list.get(i));
        	it._parent=this;
        	this.getItems().add(it);
		}
		
		
	}
	
	
	private List _slist = new ArrayList();
	
	/**
	 * Sessions keep arrival order: with max 2 and sessions A, B then C, the list grows to three, A
	 * is removed and invalidated, leaving B and C. Always returns true.
	 */
	synchronized boolean addSession(HttpSession session){
		
		
		
		if (this.getMax()==null)
			return true;
		
		if (_slist.contains(session)) return true;
		
		_slist.add(session);
		
		if (_slist.size()<=this.getMax().intValue()) {
			
			return true;
		} else {
			
			HttpSession lastSession = (HttpSession)_slist.get(0);
			
			_slist.remove(lastSession);
			
			try{
				
				lastSession.invalidate();
				
			}catch(Exception e){
				
			}
		}
		
		
		
		return true;
		
	}

	/**
	 * Items without a maximum track no sessions, so removal is skipped.
	 */
	synchronized boolean removeSession(HttpSession session){
		
		if (this.getMax()==null)
			return true;
		
		if (!_slist.contains(session)) return true;
		
		_slist.remove(session);
		
		
		
		return true;
		
	}
	
	
}
