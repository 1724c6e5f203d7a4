/*
 * Stand-in for the platform's CTTask: the base class of its Ant tasks.
 */
package com.comnitel.ant;

import org.apache.tools.ant.Task;

public class CTTask extends Task {
}
