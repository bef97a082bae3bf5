/*
 * Defines what a ButtonBank's owner must provide. ButtonBank calls flashMessage(String) to show a
 * button's help text after a long press or when a finger slides onto a button. The other methods
 * cover a main view, one context bank, and command banks that are pushed, popped, shown or hidden.
 * The interface itself sets no behaviour for any of them.
 */
package com.weldazo.android.mmdslib.ui;

import android.view.View;

//----------------------------------------------------------------------------
public interface ButtonResponder
{
	//----------------------------------------------------------------------------
	View getMainView();
	void setMainView(View view);
	
	//----------------------------------------------------------------------------
	boolean hasContextBank();
	ButtonBank getContextBank();
	void showContextBank(ButtonBank cbank);
	void hideContextBank();
	
	//----------------------------------------------------------------------------
	int numCommandBanks();
	ButtonBank getCommandBank();
	void pushCommandBank(ButtonBank cb);
	void popCommandBank();
	void toggleCommandBank();
	void showCommandBank();
	void hideCommandBank();

	//----------------------------------------------------------------------------
	int commandBankHeight();
	
	//----------------------------------------------------------------------------
	void flashMessage(String msg);
	/**
	 * With isError set, the message is shown in the error colour.
	 */
	void flashMessage(String msg, boolean isError);
	void clearMessage();
}
