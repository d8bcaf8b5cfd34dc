package resource;

/** Type of {@code org.cocos2dx.lib.ResourceSlot.listener}; nothing calls a member of it. */
public interface ResourceHandle {
}
