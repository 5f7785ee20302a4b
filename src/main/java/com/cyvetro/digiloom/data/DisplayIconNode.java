/*
 * Node of a doubly linked list tracking icons placed along a row of lines. Each node holds a start
 * line, a width in lines and the PatternImage view drawn there. Most operations start at one node,
 * usually the head, and recurse forward through nextNode. Non-pattern icons keep a gap of 3 lines
 * to their neighbours while pattern icons butt together, and drop positions snap in steps of 3.
 * Inserting or removing a node shifts every later node, after which updatePatternPosition moves
 * the views to match.
 */
package com.cyvetro.digiloom.data;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvetro.digiloom.utils.PatternImage;

public class DisplayIconNode {

    private DisplayIconNode previousNode;
    private DisplayIconNode nextNode;

    private int iconID;
    private PatternImage patternImage;

    private int lineNumber;
    private int iconTotalLines;
    private int iconGroupType = 0;
    private float lineWidth;
    private RelativeLayout parent;

    public DisplayIconNode(int iconID, int dropLine, PatternImage patternImage, int iconTotalLines, float lineWidth, RelativeLayout parent) {
        this.iconID = iconID;
        this.lineNumber = dropLine;
        this.patternImage = patternImage;
        this.iconTotalLines = iconTotalLines;
        this.lineWidth = lineWidth;
        this.parent = parent;
    }

    public void setIconGroupType(int iconGroupType) {
        this.iconGroupType = iconGroupType;
    }

    public int getIconID() {
        return iconID;
    }

    public int getIconTotalLines() {
        return iconTotalLines;
    }

    /**
     * Snaps a cursor line to a drop position. Up to the middle of this icon it returns the smaller
     * of the cursor and the icon's start, except that a cursor before the head rounds down to a
     * multiple of 3 (7 gives 6). Past the middle it defers to a next node starting at or before
     * the cursor; otherwise it snaps to this icon's end plus whole steps of 3. For example, start
     * 3, width 6 and cursor 14 give 9 + 3*(5/3) = 12.
     */
    public int getNearestCursorLineNumber(int cursorLine){
        if(cursorLine <= (lineNumber + (iconTotalLines/2))){
            Log.d("DisplayIconNode", "This node : " + lineNumber);
            if(isHead() && cursorLine < lineNumber){
                return 3 * (cursorLine / 3);
            }
            return Math.min(cursorLine, lineNumber);
        }else if(isTail()){
            return lineNumber + iconTotalLines + (3 * (Math.max(0, (cursorLine - (lineNumber + iconTotalLines)))/3));
        }else if(nextNode.getLineNumber() <= cursorLine){
            return nextNode.getNearestCursorLineNumber(cursorLine);
        }
        int allowSpace = Math.max(0, (cursorLine - lineNumber - iconTotalLines));
        Log.d("DisplayIconNode", "Have space : " + allowSpace + " Line " + lineNumber + " total line " + iconTotalLines);
        return lineNumber + iconTotalLines + (3 * (allowSpace/3));
    }

    public DisplayIconNode getPreviousNearestNodeWithLineNumber(int lineNumber){
        if(this.lineNumber - spaceBetweenThisNode() < lineNumber && this.lineNumber + iconTotalLines + spaceBetweenThisNode() > lineNumber){
            return this;
        }
        if(!isTail()){
            if(nextNode.getLineNumber() > lineNumber){
                return null;
            }
            return nextNode.getPreviousNearestNodeWithLineNumber(lineNumber);
        }
        return null;
    }

    /**
     * Returns the first node from here whose end (start plus width) is at or after the line, or
     * null past the tail.
     */
    public DisplayIconNode getNearestNextNode(int lineNumber){
        if(lineNumber <= this.lineNumber + iconTotalLines){
            return this;
        }else if(isTail()){
            return null;
        }
        return nextNode.getNearestNextNode(lineNumber);
    }

    public int getIconGroupType() {
        return iconGroupType;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public PatternImage getPatternImage() {
        return patternImage;
    }

    public void onDragRemoveNodeFromParent(){
        patternImage.setVisibility(View.INVISIBLE);
    }

    public void onDragDropNodeToParent(){
        patternImage.setVisibility(View.VISIBLE);
    }

    protected void setNextNode(DisplayIconNode nextNode) {
        this.nextNode = nextNode;
    }

    protected void setPreviousNode(DisplayIconNode previousNode) {
        this.previousNode = previousNode;
    }

    /**
     * Pushes this node at least to the previous icon's end plus the gap, then repeats down the
     * list, so calling it on the head re-lays every view.
     */
    public void updatePatternPosition(){
        if(previousNode != null){
            // Never move before the end of the previous icon plus its spacing
            lineNumber = Math.max(lineNumber, Math.max(0, previousNode.getLineNumber() + previousNode.getIconTotalLines() + getSpacingBetweenPreviousIcon()));
        }

        // Removing and re-adding the view moves it to the end of the parent's child list, so it
        // draws above earlier children.
        parent.removeView(patternImage);
        parent.addView(patternImage);
        int posX = (int) (lineNumber * lineWidth);
        patternImage.setLeftX(posX);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) patternImage.getLayoutParams();
        params.setMarginStart(posX);
        Log.d("DisplayIconNode", "Last update position : " + posX);

        if(nextNode != null){
            nextNode.updatePatternPosition();
        }
    }

    /**
     * Walks forward to the first node starting at or after the new node's line and links the new
     * node in front of it. That node and all after it then shift by the new width plus the gap;
     * for example, a width of 6 with a gap of 3 shifts them by 9. Appending at the tail shifts
     * nothing. Inserting before the head makes the new node the head, so callers must re-read it
     * with getHeadNode.
     */
    public void insertNodeToList(DisplayIconNode node){
        if(node.getLineNumber() <= lineNumber){
            if(previousNode != null) {
                previousNode.setNextNode(node);
                node.setPreviousNode(previousNode);
            }
            node.setNextNode(this);
            previousNode = node;

            updateNodeListLineNumber(getSpacingBetweenPreviousIcon() + node.getIconTotalLines());
        }else{
            if(isTail()){
                nextNode = node;
                node.setPreviousNode(this);
            }else{
                nextNode.insertNodeToList(node);
            }
        }
    }

    /**
     * Searches forward from here. On a match, the following nodes move back by the removed width
     * plus the removed node's own gap, and the node is fully unlinked. Returns false when the node
     * is not found from here onward.
     */
    public boolean removeNodeFromList(DisplayIconNode node){
        if(this == node){
            if(!isTail()){
                nextNode.updateNodeListLineNumber((getIconTotalLines() + spaceBetweenThisNode()) * -1);
            }
            if(previousNode != null){
                previousNode.setNextNode(nextNode);
            }
            if (nextNode != null) {
                nextNode.setPreviousNode(previousNode);
            }
            previousNode = null;
            nextNode = null;
            return true;
        }
        if(isTail()){
            return false;
        }
        return nextNode.removeNodeFromList(node);
    }

    /**
     * Returns 3 if either this node or its predecessor is a non-pattern icon, else 0; a pattern
     * icon needs a previous node here.
     */
    private int getSpacingBetweenPreviousIcon(){
        if(spaceBetweenThisNode() > 0){
            return spaceBetweenThisNode();
        }
        if(previousNode.spaceBetweenThisNode() > 0){
            return previousNode.spaceBetweenThisNode();
        }
        return 0;
    }

    public int spaceBetweenThisNode(){
        if (iconGroupType != Groups.GROUP_TYPE_ICON_PATTERN) {
            return 3;
        }
        return 0;
    }

    /**
     * Shifts this and every later node by the same amount, clamping each line number at 0 on its
     * own.
     */
    public void updateNodeListLineNumber(int spaceNode){
        lineNumber += spaceNode;
        lineNumber = Math.max(0, lineNumber);
        if(!isTail()){
            nextNode.updateNodeListLineNumber(spaceNode);
        }
    }

    public DisplayIconNode getHeadNode(){
        if(isHead()){
            return  this;
        }else{
            return previousNode.getHeadNode();
        }
    }

    public DisplayIconNode getTailNode(){
        if(isTail()){
            return  this;
        }else{
            return nextNode.getTailNode();
        }
    }

    public DisplayIconNode getNextNode() {
        return nextNode;
    }

    public DisplayIconNode getPreviousNode() {
        return previousNode;
    }

    public boolean isHead(){
        return previousNode == null;
    }

    public boolean isTail(){
        return nextNode == null;
    }

    public void printList(int step){
        Log.d("DisplayIconNode", step + ".Icon id : " + iconID + " Line number : " + lineNumber + " with width : " + iconTotalLines);
        if(!isTail()){
            nextNode.printList(step + 1);
        }
    }

    public void printListFromTail(int step){
        Log.d("DisplayIconNode", step + ".Icon id : " + iconID + " Line number : " + lineNumber);
        if(!isHead()){
            previousNode.printListFromTail(step + 1);
        }
    }
}
