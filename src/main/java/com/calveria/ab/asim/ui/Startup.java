package com.calveria.ab.asim.ui;

import org.eclipse.ui.IStartup;

/**
 * The Class Startup.
 */
public class Startup implements IStartup {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {}
}
