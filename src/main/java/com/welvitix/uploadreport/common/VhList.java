/*
 * Keeps objects in a growable array. nCount counts the slots in use and nMaxCount is the array's
 * capacity, which addItem raises by nIncSize whenever the array is full. Index-based reads, writes
 * and removals accept only 0 to nCount-1 and report anything else as null or false. Removal shifts
 * later elements left so the used slots stay contiguous.
 */
package com.welvitix.uploadreport.common;

public class VhList {
	
	public VhList() {
	   // Fields are set up here rather than at declaration, so the constructor and removeAll share
	   // one reset path.
	   init();

	}

	int nCount; //当前元素个数
	int nMaxCount; //最大可能的元素个数
	int nIncSize; //每次的增加大小
	public Object[] objects;

	/**
	 * 取元素个数
	 * @return
	 */
	public int getCount() {
		return nCount;
	}

	/**
	 * 根据索引取元素对象
	 * @param nIndex
	 * @return
	 */
	public Object getItem(int nIndex) {
		if (nIndex >= nCount || nIndex < 0)
			return null;
		return objects[nIndex];
	}

	/**
	 * 设置对象到指定的位置Idx
	 * @param obj
	 * @param nIndex
	 * @return
	 */
	public boolean setItem(Object obj, int nIndex) {
		if (nIndex >= nCount || nIndex < 0)
			return false;
		objects[nIndex] = obj;
		return true;
	}

	/**
	 * 新加一个对象到尾部
	 * @param obj
	 * @return
	 */
	public boolean addItem(Object obj) {

		//如果满，则需要扩容量
		if (nCount >= nMaxCount) {
			// Grows by nIncSize each time; the eleventh add grows the array from 10 to 20 slots.
			Object[] tmpItems = new Object[nMaxCount + nIncSize];
			for (int i = 0; i < nMaxCount; i++) {
				tmpItems[i] = objects[i];
			}
			objects = tmpItems;
			nMaxCount = nMaxCount + nIncSize;
		}
		this.objects[nCount] = obj;
		nCount++;
		return true;
	}

	/**
	 * 删除指定索引的元素
	 * @param nIndex
	 * @return
	 */
	public boolean removeItem(int nIndex) {
		if (nIndex >= nCount || nIndex < 0)
			return false;
		int i;
		// Shifts later elements one slot left to close the gap.
		for (i = nIndex; i < (nCount - 1); i++) {
			objects[i] = objects[i + 1];
		}
		nCount--;
		// Clears the vacated last slot so the removed reference is not kept.
		objects[nCount] = null;

		return true;
	}

	/**
	 *  删除指定的对象
	 * @param obj
	 * @return
	 */
	public boolean removeItem(Object obj) {
		for(int i=0; i<nCount; i++)
		{
			// Calls equals on the stored elements and removes only the first match.
			if(objects[i].equals(obj))
				return this.removeItem(i);
		}
		return false;
	}
	/**
	 * 删除所有元素
	 * @return
	 */
	public boolean removeAll() {
		for(int i=0; i<nCount; i++)
			objects[i] = null;
		// init replaces the array with a new 10-slot one, so capacity gained earlier is dropped.
		this.init();
		return true;
	}


	private void init() {
		objects = null;
		nIncSize = 10;
		nMaxCount = nIncSize;
		objects = new Object[nMaxCount];
		nCount = 0;
	}
}
