/*
 * Stand-in for the PDE API of the platform: where the engine
 * looks up entities and fields.
 */
package com.ibm.tivoli.tnpmw.pde.api.provider.dictionary;

import com.watchmark.common.expressions.dictionary.WmProspectDictionary;

public interface PDEDictionaryProvider {

	WmProspectDictionary getDictionary();
}
