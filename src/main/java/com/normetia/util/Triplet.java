/*
 * Mutable holder for three independently typed values, each null until given through the
 * constructor or its setter.
 */
package com.normetia.util;

public class Triplet<A,B,C> 
{
	private A mA = null; 
	private B mB = null;
	private C mC = null;
	
	public Triplet()
	{
		
	}
	
	public Triplet(A a, B b, C c) 
	{
		mA=a;
		mB=b;
		mC=c;
	}
	
	public void setA(A a) 
	{
		mA=a;
	}

	public void setB(B b) 
	{
		mB=b;
	}
	
	public void setC(C c) 
	{
		mC=c;
	}
	
	public A getA()
	{
		return mA;
	}
	
	public B getB()
	{
		return mB;
	}
	
	public C getC()
	{
		return mC;
	}
}
