package eu.bratavex.uoamonitorservice.dto;

import java.util.List;

/**
 * Moves the child target from one sibling to another; from and to carry their children in the new
 * order.
 */
public class MoveEntity {
	private String target;
	/**
	 * from and to carry whole children lists after the move, not a change. The target should be
	 * missing from the list of from and present in the list of to.
	 */
	private Location from;
	private Location to;

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public Location getFrom() {
		return from;
	}

	public void setFrom(Location from) {
		this.from = from;
	}

	public Location getTo() {
		return to;
	}

	public void setTo(Location to) {
		this.to = to;
	}

	public static class Location {
		private String id;
		/**
		 * This is the full list in its new order.
		 */
		private List<String> children;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public List<String> getChildren() {
			return children;
		}

		public void setChildren(List<String> children) {
			this.children = children;
		}
	}
}
