package com.valvalia.enterprise.sbh.model;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Turns a definition document into its Castor model and back.
 */
public class SBHXMLModelHandler {

	private final Class modelClass;

	/**
	 * @param modelClass the class of the document's root element
	 */
	public SBHXMLModelHandler(Class modelClass) {
		this.modelClass = modelClass;
	}

	/**
	 * Unmarshals the XML text, validating it against the schema.
	 */
	public Object stringToModel(String xml) throws MarshalException, ValidationException {
		// A new Unmarshaller is built for the root class on each call, so the handler keeps no
		// parser state between calls.
		Unmarshaller unmarshaller = new Unmarshaller(modelClass);
		return unmarshaller.unmarshal(new StringReader(xml));
	}

	/**
	 * Marshals the model to XML text.
	 */
	public String modelToString(Object model) throws ValidationException, MarshalException, IOException {
		StringWriter writer = new StringWriter();
		// The marshaller writes only into this call's writer, so the returned text holds just this
		// model.
		Marshaller marshaller = new Marshaller(writer);
		marshaller.marshal(model);
		return writer.toString();
	}
}
