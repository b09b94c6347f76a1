/*
 * Lets the state machine and managers reach shared PowaPIN state; PowaPIN's implementation returns
 * its own fields and forwards driverLoadingEnded.
 */
package com.calbelia.android.sdk.powapin;

import com.calbelia.android.sdk.powapin.core.dataobjects.PowaShareObject;

abstract class PowaPINInternal {

	public abstract PowaPINStateMachine getStateMachine();

	public abstract  PowaPEDManager getPEDManager();
	public abstract  PowaServerManager getServerManager();

	public abstract void driverLoadingEnded();
	public abstract PowaShareObject getShareObject();
}
