/*
 * Remote, serializable callback through which exportSBHValue delivers exported values as strings.
 */
package com.valvalia.enterprise.sbh;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SBHValuesWriter extends Remote, Serializable{
    public void write(String value) throws RemoteException;
}
