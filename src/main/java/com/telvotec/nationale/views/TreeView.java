/*
 * Builds one vertical layout for a tree by walking the root's children depth first; the root
 * itself gets no view. Each visible node's renderer receives this TreeView as its host, and its
 * view is appended to the current container. A node's children are placed inside that renderer's
 * items container, which is shown or hidden according to the node's expanded flag. A hidden node
 * is skipped together with its whole subtree.
 */
package com.telvotec.nationale.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.model.TreeNode;

/**
 * Renders a root's visible children through their renderers, each node's children inside its
 * renderer's items container, shown while the node is expanded.
 */
public class TreeView {
    private final Context context;
    private final TreeNode root;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public View getView() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addChildren(container, root);
        return container;
    }

    /**
     * Recurses into the renderer's items container, so the nesting depth of the views matches the
     * depth of the tree.
     */
    private void addChildren(ViewGroup container, TreeNode parent) {
        for (TreeNode child : parent.getChildren()) {
            if (!child.isVisible()) {
                continue;
            }
            TreeNode.Renderer renderer = child.getRenderer();
            renderer.setHost(this);
            container.addView(renderer.getView());
            // Leaves never have their items container looked up. A collapsed node's children are
            // still built and only set to GONE, so expanding the node means changing one
            // visibility.
            if (!child.getChildren().isEmpty()) {
                ViewGroup items = renderer.getItemsContainer();
                addChildren(items, child);
                items.setVisibility(child.isExpanded() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
