package com.handmark.mpp.common;

/**
 * A command whose outcome is reported through ISupportProgress.onCommandCompleted and
 * onCommandError.
 */
public interface ISupportSupercall
{
}
