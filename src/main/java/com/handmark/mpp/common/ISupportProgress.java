package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

/**
 * Receives the progress of server requests. MppServerBase calls onStartProgress and
 * onFinishedProgress (from the worker thread), which every receiver implements.
 *
 * Receivers are written against two forms of the remaining callbacks: the command form
 * (onCommandCompleted/onCommandError with an ISupportSupercall, onAccountError) and the older
 * progress form (onCommandCompleted with the request, onDownloadProgress, onParsingProgress,
 * onResetProgress). Both forms are declared here with empty defaults, so a receiver overrides only
 * the form it knows. A request reported through the older onCommandCompleted that is itself a
 * command also reaches receivers of the command form.
 */
public interface ISupportProgress
{
	public void onStartProgress(MppServerBase ps);

	public void onFinishedProgress(MppServerBase ps, int completionCode);

	public default void onCommandCompleted(ISupportSupercall sc)
	{
	}

	public default void onCommandError(ISupportSupercall sc)
	{
	}

	public default void onAccountError(MppServerBase ps)
	{
	}

	public default void onCommandCompleted(MppServerBase ps)
	{
		if (ps instanceof ISupportSupercall)
		{
			onCommandCompleted((ISupportSupercall) ps);
		}
	}

	public default void onDownloadProgress(int nPercentCompleted)
	{
	}

	public default void onParsingProgress(int nPercentCompleted)
	{
	}

	public default void onResetProgress()
	{
	}
}
