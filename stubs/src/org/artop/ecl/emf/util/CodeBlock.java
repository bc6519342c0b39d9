// Stands in for Artop's org.artop.ecl.emf.util.CodeBlock; only the members this product calls.
package org.artop.ecl.emf.util;

import org.eclipse.emf.ecore.EObject;

/**
 * Code run against a model. The stand-in models have no transactional editing domain, so the code
 * runs straight away.
 */
public abstract class CodeBlock {

	/**
	 * Code without result, run against the model of a context object.
	 */
	public abstract static class ReturnVoid {

		/** An object of the model the code works on, may be null. */
		protected final EObject context;

		/**
		 * @param context an object of the model the code works on, may be null
		 */
		public ReturnVoid(EObject context) {
			this.context = context;
		}

		/**
		 * The code.
		 */
		public abstract void block();

		/**
		 * Runs the code with write access to the model.
		 *
		 * @param label the name of the change
		 */
		public void execRW(String label) {
			block();
		}
	}
}
