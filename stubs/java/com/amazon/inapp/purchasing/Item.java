// Stand-in for the Amazon in-app purchasing SDK (v1), which is not available here: a local billing that answers UNPAID.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
}
