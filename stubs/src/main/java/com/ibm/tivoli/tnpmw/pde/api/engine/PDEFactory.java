/*
 * Stand-in for the PDE API of the platform: makes the sessions
 * and the engine over a dictionary and a data accessor.
 */
package com.ibm.tivoli.tnpmw.pde.api.engine;

import com.ibm.tivoli.tnpmw.pde.api.model.PDESession;
import com.ibm.tivoli.tnpmw.pde.api.provider.accessor.PDEAccessorProvider;
import com.ibm.tivoli.tnpmw.pde.api.provider.dictionary.PDEDictionaryProvider;
import com.ibm.tivoli.tnpmw.pde.config.PDEConfig;

public class PDEFactory {

	private PDEDictionaryProvider dictionaryProvider;
	private PDEAccessorProvider accessorProvider;

	public PDEFactory(PDEDictionaryProvider dictionaryProvider, PDEAccessorProvider accessorProvider, PDEConfig config) {
		this.dictionaryProvider = dictionaryProvider;
		this.accessorProvider = accessorProvider;
	}

	public PDESession createSession() {
		return new PDESession();
	}

	public PDEEngine createEngine() {
		return new PDEEngine(dictionaryProvider, accessorProvider);
	}
}
