/*
 * Stand-in for the vendor's SWT action library (com.calveria.swt.actions), which no registry
 * serves. Only the members that the plug-in and the field stand-ins call are here.
 */
package com.calveria.swt.actions;

import org.eclipse.swt.graphics.Image;

/**
 * An action shown as a button beside a field. {@link #getVisibility()} tells whether the button is
 * shown and whether it is greyed; the style tells how the button is drawn.
 */
public interface Action {

	/** Visibility bit: the button is shown. */
	int VISIBLE = 1;

	/** Visibility bit: the button is greyed ({@code VISIBLE | GRAYED} = 3: shown but disabled). */
	int GRAYED = 2;

	/** Style bit: the button stays usable while its field is disabled. */
	int ALWAYS_ENABLED = 4;

	/** Style bit: the button is a check box whose state is {@link #getBooleanState()}. */
	int TOGGLE = 32;

	/**
	 * Runs the action.
	 */
	void run();

	/**
	 * @return the button text
	 */
	String getLabel();

	/**
	 * @return the button image, or null
	 */
	Image getImage();

	/**
	 * @return the style bits ({@link #ALWAYS_ENABLED}, {@link #TOGGLE})
	 */
	int getStyle();

	/**
	 * @return {@link #VISIBLE}, possibly with {@link #GRAYED}; 0 hides the button
	 */
	int getVisibility();

	/**
	 * @return the checked state of a {@link #TOGGLE} action
	 */
	boolean getBooleanState();

	/**
	 * Action base that keeps a label, an image and a style: visible, enabled, not checked, and
	 * doing nothing until {@link #run()} is overridden.
	 */
	public static class Stub implements Action {

		private final String label;

		private final Image image;

		private final int style;

		/**
		 * @param label the button text
		 */
		public Stub(String label) {
			this(label, null, 0);
		}

		/**
		 * @param label the button text
		 * @param image the button image, or null
		 * @param style style bits ({@link Action#ALWAYS_ENABLED}, {@link Action#TOGGLE})
		 */
		public Stub(String label, Image image, int style) {
			this.label = label;
			this.image = image;
			this.style = style;
		}

		/**
		 * Does nothing; subclasses override it.
		 */
		@Override
		public void run() {
		}

		/**
		 * @return the label given to the constructor
		 */
		@Override
		public String getLabel() {
			return label;
		}

		/**
		 * @return the image given to the constructor
		 */
		@Override
		public Image getImage() {
			return image;
		}

		/**
		 * @return the style given to the constructor
		 */
		@Override
		public int getStyle() {
			return style;
		}

		/**
		 * @return {@link Action#VISIBLE}
		 */
		@Override
		public int getVisibility() {
			return VISIBLE;
		}

		/**
		 * @return false
		 */
		@Override
		public boolean getBooleanState() {
			return false;
		}
	}
}
