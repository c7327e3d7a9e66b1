/*
 * Builds a three-row header seven grid columns wide and prints its data row. Traced through
 * getDataTr, the data cells are td31, td12, td32, td33 and td23, in that column order, and they
 * get idx 1 to 5.
 */
package com.welvitix.base.mvc.control.print.html;

public class Test {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		Table table = new Table() ;
		
		Tr tr1 = new Tr();
		Td td11 = new Td("t11",1,2);
		tr1.add(td11);
		Td td12 = new Td("t12",3,2);
		tr1.add(td12);
		
		Td td13 = new Td("t12",2,2);
		tr1.add(td13);
		Td td14 = new Td("t14",1,1);
		tr1.add(td14);
		
		table.add(tr1);				
		Tr tr2= new Tr();
		Td td21 = new Td("t21",1,1);
		tr2.add(td21);
		Td td22 = new Td("t22",1,1);
		tr2.add(td22);
		Td td23 = new Td("t23",2,1);
		tr2.add(td23);		
		table.add(tr2);
		
		Tr tr3= new Tr();
		Td td31 = new Td("t31",1,2);
		tr3.add(td31);
		Td td32 = new Td("t32",1,1);
		tr3.add(td32);
		Td td33 = new Td("t33",1,1);
		tr3.add(td33);
		table.add(tr3);		
		
		Tr tr = table.getDataTr();
		System.out.println(tr);
	}
}
