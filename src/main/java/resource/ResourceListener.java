package resource;

/** Type of {@code org.cocos2dx.lib.ResourceSlot.buffer}; nothing calls a member of it. */
public interface ResourceListener {
}
