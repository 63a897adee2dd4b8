/*
 * Steps through a chain of nodes with TextBlock.nextNode toward an end node. It tracks the current
 * node, the offset inside it and the total characters passed, and skips zero-length nodes on every
 * move.
 */
package com.fenlerel.text.layout;

import com.fenlerel.text.TextBlock;
import com.fenlerel.markup.Node;

public class RunCursor
{
	Node	current;
	Node	end;
	int		offset;
	int		consumed;

	/**
	 * Moves across nodes and returns fewer than count when the chain runs out. For example, with 5
	 * characters left and count 8, it returns 5 and current becomes null; ending exactly at a
	 * node's end moves on to the next node at offset 0.
	 */
	public int advance(int count)
	{
		int round = 0;
		while ((round < count) && (current != null)) {
			if ((current.getLength() - offset) <= (count - round)) {
				round += (current.getLength() - offset);
				offset = 0;
				do {
					current = TextBlock.nextNode(current, end);
				} while ((current != null) && (current.getLength() == 0));
				continue;
			}
			offset += (count - round);
			round = count;
		}

		consumed += round;
		return round;
	}

	public Node getCurrent()
	{
		return current;
	}

	public boolean reset(Node start, Node end)
	{
		boolean result = false; 
		this.end = end;
		current = start;
		offset = consumed = 0;
		while ((current != null) && (current.getLength() == 0)) {
			current = TextBlock.nextNode(current, end);
		}
		if (current != null) {
			result = true;
		}
		return result;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getConsumed()
	{
		return consumed;
	}
}
