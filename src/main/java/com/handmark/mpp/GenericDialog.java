/*
 * Same controller host as GenericActivity under a distinct class name, with no added behaviour.
 */
package com.handmark.mpp;

public class GenericDialog extends GenericActivity {

}
