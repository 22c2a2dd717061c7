/*
 * A generic tree node holding a value, a display name, a key, a link to its parent and a list of
 * children, plus depth, weight and expanded state set separately by callers.
 */
package unnamed;

import java.util.ArrayList;

public class TreeNode <T>{
	private T value;
	private String name;
	private String key;

	private TreeNode<T> parent;
	private ArrayList<TreeNode<T>> children;
	
	private int depth;
	private int weight;
	private boolean expanded;
	
	public String getKey() {
		return key;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getDepth() {
		return depth;
	}
	
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getName() {
		return name;
	}

	public TreeNode<T> getParent() {
		return parent;
	}
	
	public void setParent(TreeNode<T> parent){
		this.parent = parent;
	}

	public ArrayList<TreeNode<T>> getChildren() {
		return children;
	}

	public T getValue() {
		return value;
	}
	
	public TreeNode(TreeNode<T> parent, ArrayList <TreeNode<T>> children,String name, T value, String key ){
		this.parent = parent;
		// Stores the caller's list itself, so later changes to that list show up as this node's
		// children.
		this.children = children;
		this.value = value;
		this.name = name;
		// Depth, weight and expanded keep their defaults of 0, 0 and false, and the parent's
		// children list is not changed here, so the caller must add this node to it.
		this.key = key;
	}
}
