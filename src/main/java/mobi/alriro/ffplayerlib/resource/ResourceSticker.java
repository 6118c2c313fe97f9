/*
 * An empty subclass of BaseRes that adds no members.
 */
package mobi.alriro.ffplayerlib.resource;

import mobi.alriro.lib.resource.BaseRes;

public class ResourceSticker extends BaseRes {

}
