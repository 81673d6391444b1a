/*
 * An empty Thread subclass; it adds nothing to Thread itself.
 */
package com.normetia.viewranger.content;

class VRRouteSearchController$1
	extends Thread
{
}
