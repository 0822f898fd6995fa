package com.soltevo.kamino.server.duplicator;

/*
 * Shared stop flag: once set, tasks at the host level can check it and stop.
 */
class EsxHostTaskSemaphore
{
	boolean allStop = false;
	public EsxHostTaskSemaphore()
	{
	}
	
	public void setToStop()
	{
		allStop = true;
	}
	
	public boolean getStatus()
	{
		return allStop;
	}
}
