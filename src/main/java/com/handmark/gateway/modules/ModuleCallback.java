package com.handmark.gateway.modules;

import android.widget.ViewAnimator;

/**
 * Host hooks: show a module, and expose the ViewAnimator of module views.
 */
public interface ModuleCallback {
	public void showModule(GatewayModule module);
	
	public ViewAnimator getModuleParent();
}
