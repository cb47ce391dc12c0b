/*
 * Holds one snapshot of the Nanovisor's readiness, acceleration flag, reason code and reason
 * message, assigned only in the constructor and with no setters. equals and hashCode use the same
 * four fields, so equal snapshots always hash alike.
 */
package com.weldedor.nanovisor;

/**
 * Provides an object which can be used to get the current status of the
 * Nanovisor
 *
 */
public class NanovisorStatus 
{
	private boolean ready;
	private boolean accelerating;
	private int reasonCode;
	private String reasonMessage;

	public NanovisorStatus(boolean ready, boolean accelerating, int reasonCode, String reasonMessage) 
	{
		super();
		this.ready = ready;
		this.accelerating = accelerating;
		this.reasonCode = reasonCode;
		this.reasonMessage = reasonMessage;
	}

	public boolean isReady() 
	{
		return ready;
	}

	public boolean isAccelerating() 
	{
		return accelerating;
	}

	public int getReasonCode() 
	{
		return reasonCode;
	}

	public String getReasonMessage() 
	{
		return reasonMessage;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 match Boolean.hashCode. For example, with both flags false, code 0 and a
		// null message, result goes 1 → 1268 → 40545 → 1256895 → 38963745.
		result = prime * result + (accelerating ? 1231 : 1237);
		result = prime * result + (ready ? 1231 : 1237);
		result = prime * result + reasonCode;
		result = prime * result
				+ ((reasonMessage == null) ? 0 : reasonMessage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used instead of instanceof, so a subclass instance never equals a plain
		// NanovisorStatus, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		NanovisorStatus other = (NanovisorStatus) obj;
		if (accelerating != other.accelerating)
			return false;
		if (ready != other.ready)
			return false;
		if (reasonCode != other.reasonCode)
			return false;
		// Two null messages count as equal, while null and non-null do not.
		if (reasonMessage == null) 
		{
			if (other.reasonMessage != null)
				return false;
		} 
		else if (!reasonMessage.equals(other.reasonMessage))
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		return "NanovisorStatus [ready=" + ready + ", accelerating="
				+ accelerating + ", reasonCode=" + reasonCode
				+ ", reasonMessage=" + reasonMessage + "]";
	}
}
