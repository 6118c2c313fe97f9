package mobi.alriro.lib.resource.manager;

import mobi.alriro.lib.resource.BaseRes;

/**
 * A numbered set of resources.
 */
public interface ResManager {
    int getCount();

    BaseRes getRes(int index);
}
