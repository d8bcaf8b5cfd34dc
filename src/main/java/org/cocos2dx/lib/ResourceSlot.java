/*
 * Holds a ResourceHandle, a ResourceListener and a lastUpdated time; reset does nothing.
 */
package org.cocos2dx.lib;

import resource.ResourceHandle;
import resource.ResourceListener;

class ResourceSlot
{
	ResourceSlot()
	{
		reset();
	}
	
	void reset()
	{
	}

	ResourceHandle listener=null;
	ResourceListener buffer=null;
	long lastUpdated;
};
