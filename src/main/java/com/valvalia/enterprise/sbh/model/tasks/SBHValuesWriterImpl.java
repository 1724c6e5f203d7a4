/*
 * Remote callback that writes exported value text into one local file. It extends
 * UnicastRemoteObject so the session can invoke write remotely. The first write replaces the
 * file's contents and every later write appends, because append turns true once the first
 * FileWriter is opened.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHValuesWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class SBHValuesWriterImpl extends UnicastRemoteObject implements SBHValuesWriter
{

    String fileName;
    
    boolean append = false;
    
    public SBHValuesWriterImpl(String fileName) throws RemoteException
    {

        this.fileName = fileName;
    }
    public void write(String exportString) throws RemoteException {
        try

        {
            FileWriter fos = new FileWriter(this.fileName,append);
            append = true;

            try
            {
                fos.write(exportString);
            }
            finally
            {
                fos.close();
            }


        } catch (IOException e) {
            throw new RemoteException(e.getLocalizedMessage());
        }

    }

}
