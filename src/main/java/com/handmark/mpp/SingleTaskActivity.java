package com.handmark.mpp;

/**
 * Same behaviour as GenericActivity, declared singleTask in the manifest so only one instance
 * exists.
 */
public class SingleTaskActivity extends GenericActivity {

}
