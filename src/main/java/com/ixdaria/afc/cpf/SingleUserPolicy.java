/*
 * Abstract Policy base whose constructors fill missing arguments with empty strings and chain to
 * the four-argument form, which also turns off allowing multiples.
 */
package com.ixdaria.afc.cpf;

public abstract class SingleUserPolicy extends Policy implements IGroupable
{
	public SingleUserPolicy()
	{
		this("", "");
	}
	
	public SingleUserPolicy(String sID, String sPolicyName)
	{
		this(sID, sPolicyName, "");
	}
	
	public SingleUserPolicy(String sID,
							String sPolicyName,
							String sPolicyOption)
	{
		// When no subclass name is given, the Policy is tagged with this class's own name.
		this("com.ixdaria.afc.cpf.SingleUserPolicy", sID, sPolicyName, sPolicyOption);
	}
	
	// 带参数,用于子类调用
	public SingleUserPolicy(	String sClassName,
							String sID,
							String sPolicyName,
							String sPolicyOption)
	{
		super(sClassName);
		
		setID(sID);
		setPolicyName(sPolicyName);
		setPolicyOption(sPolicyOption);
		setAllowMultiple(false); // 单个用户Policy只能有一个
	}
	
}
