package com.handmark.mpp;

/**
 * Same behaviour as GenericDialog, declared singleTask in the manifest so only one instance
 * exists.
 */
public class SingleTaskDialog extends GenericDialog {

}
