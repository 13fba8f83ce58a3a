package info.belvono.IoTP;

import java.io.File;
import java.util.Arrays;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model over a folder: each node is a MyFile, the children of a directory are its entries
 * sorted by name, and hidden entries (a leading ".") are listed only when showHidden is set.
 * Launcher builds a new model to reload, so no listeners are kept.
 */
public class FileTreeModel implements TreeModel {
	MyFile root;
	boolean showHidden;

	public FileTreeModel(File _root, boolean _showHidden) {
		root = new MyFile(_root.getPath());
		showHidden = _showHidden;
	}

	MyFile[] children(Object parent) {
		File dir = (File) parent;
		String[] names = dir.list((d, name) -> showHidden || !name.startsWith("."));
		if (names == null) return new MyFile[0];
		Arrays.sort(names);
		MyFile[] files = new MyFile[names.length];
		for (int i = 0; i < names.length; i++) files[i] = new MyFile(dir.getPath() + File.separator + names[i]);
		return files;
	}

	@Override public Object getRoot() { return root; }
	@Override public Object getChild(Object parent, int index) { return children(parent)[index]; }
	@Override public int getChildCount(Object parent) { return children(parent).length; }
	@Override public boolean isLeaf(Object node) { return !((File) node).isDirectory(); }
	@Override public int getIndexOfChild(Object parent, Object child) { return Arrays.asList(children(parent)).indexOf(child); }
	@Override public void valueForPathChanged(TreePath path, Object newValue) {}
	@Override public void addTreeModelListener(TreeModelListener l) {}
	@Override public void removeTreeModelListener(TreeModelListener l) {}
}
