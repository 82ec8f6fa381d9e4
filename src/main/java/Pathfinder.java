/**
 * Finds a route for a crew over the graph in GameState.collisions, where each node has four edge
 * slots whose index 2 names a neighbour or -1. moveTowards maps a target tank to its node and
 * clears the search marks on every node. relaxNeighbours then runs a best-first search from
 * crew.startNode using path cost plus Manhattan distance to the target, recording in cameFrom the
 * direction back to each parent. buildPath walks those links back and pushes the steps on a byte
 * stack, so pop returns them in travel order. The value 4 means no direction throughout, and all
 * instances share the static scratch arrays.
 */
public final class Pathfinder {
    /**
     * Byte stack of directions; the top entry is the next step.
     */
    public byte[] stack;
    public int stackSize;
    public int[] position;
    public Collision currentNode;
    public int direction;
    /**
     * At 0 moveTowards may search; initIfNeeded moves it to 1, after which moveTowards returns at
     * once until reset.
     */
    public int state;
    public static int[] tmpPosA;
    public static int[] tmpPosB;
    public static int[] tmpPosC;
    public static int[] tmpPosD;
    public static int[] tmpPosE;

    public Pathfinder() {
        this.stack = new byte[128];
        this.position = new int[2];
    }

    public final void reset() {
        this.stackSize = 0;
        this.position[0] = 0;
        this.position[1] = 0;
        this.currentNode = null;
        this.direction = 4;
        this.state = 0;
    }

    public final void setPosition(final int[] array) {
        this.position[0] = array[0];
        this.position[1] = array[1];
    }

    public final void push(final int direction) {
        this.stack[this.stackSize++] = (byte)direction;
    }

    /**
     * 4 doubles as the empty marker, so pop on an empty stack returns 4 without changing the size,
     * and an entry equal to 4 is never removed.
     */
    public final int pop() {
        final int top = this.peek();
        if (4 != top) {
            --this.stackSize;
        }
        return top;
    }

    public final int peek() {
        return (this.stackSize > 0) ? this.stack[this.stackSize - 1] : 4;
    }

    /**
     * Clears cost, heuristic, parent direction and the 0x8 and 0x10 flag bits that relaxNeighbours
     * sets, so a new search starts with no node queued or closed.
     */
    public static final void resetAllNodes() {
        final Collision[] collisions = GameState.collisions;
        final int collisionCount = GameState.collisionCount;
        Collision collision = null;
        for (int i = 0; i < collisionCount; ++i) {
            collision = collisions[i];
            collision.cost = 0;
            collision.heuristic = 0;
            collision.cameFrom = 4;
            collision.flags &= 0xFFFFFFE7;
        }
    }

    public static final void relaxNeighbours(final Crew crew) {
        final Pathfinder pathfinder = crew.pathfinder;
        final Collision startNode = crew.startNode;
        // The start node's parent direction points toward the crew's goal node, so that edge is
        // skipped when the start node is expanded.
        startNode.cameFrom = Collision.directionTo(crew.startNode, crew.goalNode);
        final Collision currentNode = pathfinder.currentNode;
        startNode.cost = 0;
        startNode.heuristic = nodeDistance(startNode, currentNode);
        startNode.next = null;
        Collision next = startNode;
        startNode.flags |= 0x10;
        // The open list is a chain through next, sorted by cost plus heuristic; each pass takes
        // the front node and clears its 0x10 bit. Reaching the target stops the search. If the
        // list empties first, the target's cameFrom is still 4.
        while (next != null) {
            final Collision collision = next;
            next = next.next;
            collision.flags &= 0xFFFFFFEF;
            if (collision == currentNode) {
                return;
            }
            for (int i = 0; i < 4; ++i) {
                final int neighbourIndex = collision.edges[i][2];
                final Collision neighbour = (-1 == neighbourIndex) ? null : GameState.collisions[neighbourIndex];
                // The edge leading back to the parent is not followed.
                if (neighbour != null && i != collision.cameFrom) {
                    final int cost = collision.cost + nodeDistance(collision, neighbour);
                    // A neighbour is updated when it has neither mark, or when the new route is
                    // cheaper; a cheaper route to a node already queued changes its cost but not
                    // its place in the list.
                    if ((!neighbour.isVisited() && !neighbour.isQueued()) || neighbour.cost > cost) {
                        neighbour.cost = cost;
                        neighbour.heuristic = nodeDistance(neighbour, currentNode);
                        neighbour.cameFrom = Collision.directionTo(neighbour, collision);
                        if (!neighbour.isQueued()) {
                            if (neighbour.isBlocked()) {
                                neighbour.flags &= 0xFFFFFFF7;
                            }
                            // node 116 serves as the head of the sorted open list
                            final Collision head = GameState.collisions[116];
                            // The rest of the list is hung off the head before inserting, and next
                            // is reread from it afterwards, so a node inserted at the front is
                            // processed next.
                            head.next = next;
                            Collision insertAfter = head;
                            Collision following;
                            // Because of >=, a new node goes after all nodes with the same total:
                            // with totals 10 and 14 and a new 14, the order becomes 10, 14, new
                            // 14.
                            while ((following = insertAfter.next) != null && neighbour.cost + neighbour.heuristic >= following.cost + following.heuristic) {
                                insertAfter = insertAfter.next;
                            }
                            neighbour.next = insertAfter.next;
                            insertAfter.next = neighbour;
                            neighbour.flags |= 0x10;
                            next = head.next;
                        }
                    }
                }
            }
            // Set once all four edges have been tried; the target never gets this bit because the
            // search returns first.
            collision.flags |= 0x8;
        }
    }

    public static final void buildPath(final Crew crew) {
        final Pathfinder pathfinder = crew.pathfinder;
        // A cameFrom of 4 on the target means the search never reached it, so the stack stays
        // empty.
        if (pathfinder.currentNode.cameFrom == 4) {
            return;
        }
        Collision collision = pathfinder.currentNode;
        while (true) {
            // cameFrom points from a node back to its parent, so its opposite is the step from
            // parent to node; pushing from the target back to the start leaves the first step on
            // top.
            final int step = Direction.oppositeDir(collision.cameFrom);
            if (collision == crew.startNode) {
                return;
            }
            pathfinder.push(step);
            collision = Collision.neighbour(collision, collision.cameFrom);
        }
    }

    /**
     * Measures how far position lies past each of the node's four edge points, in the sign each
     * edge uses, and keeps the largest positive one. A tie keeps the earlier edge, and no positive
     * distance leaves 4: distances 3, 5, -3 and -5 give 1.
     */
    public static final void chooseDirection(final Crew crew) {
        int direction = 4;
        int bestDistance = 0;
        final int[] tmpPosC = Pathfinder.tmpPosC;
        final Pathfinder pathfinder = crew.pathfinder;
        final Collision currentNode = pathfinder.currentNode;
        final int[] position = pathfinder.position;
        currentNode.getEdgePoint(currentNode.edges[0], 0, tmpPosC);
        final int dy0 = tmpPosC[1] - position[1];
        if (0 < dy0) {
            direction = 0;
            bestDistance = dy0;
        }
        currentNode.getEdgePoint(currentNode.edges[1], 0, tmpPosC);
        final int dx1 = position[0] - tmpPosC[0];
        if (bestDistance < dx1) {
            direction = 1;
            bestDistance = dx1;
        }
        currentNode.getEdgePoint(currentNode.edges[2], 0, tmpPosC);
        final int dy2 = position[1] - tmpPosC[1];
        if (bestDistance < dy2) {
            direction = 2;
            bestDistance = dy2;
        }
        currentNode.getEdgePoint(currentNode.edges[3], 0, tmpPosC);
        final int dx3 = tmpPosC[0] - position[0];
        if (bestDistance < dx3) {
            direction = 3;
        }
        pathfinder.direction = direction;
    }

    public static final void moveTowards(final Crew crew, final int startIndex) {
        final Pathfinder pathfinder = crew.pathfinder;
        final int[] tmpPosD = Pathfinder.tmpPosD;
        final int[] tmpPosE = Pathfinder.tmpPosE;
        if (0 != pathfinder.state) {
            return;
        }
        final int targetIndex = crew.targetIndex;
        if (targetIndex < 0) {
            return;
        }
        if (targetIndex >= 9) {
            return;
        }
        final Tank tank = GameState.tanks[targetIndex];
        tmpPosD[0] = tank.position[0];
        tmpPosD[1] = tank.position[1];
        Direction.toTileCoords(tmpPosD, tmpPosE);
        // If the tank is still on the same tile as last time, nothing is recomputed.
        if (pathfinder.currentNode != null && Geometry.manhattanDistance(pathfinder.position, tmpPosE) == 0) {
            return;
        }
        final Collision targetNode = Collision.findAt(tmpPosD, null);
        if (targetNode == null) {
            return;
        }
        // Inside the same node only the tile position and direction are refreshed, and the current
        // step stack is kept.
        if (targetNode == pathfinder.currentNode) {
            pathfinder.setPosition(tmpPosE);
            chooseDirection(crew);
            return;
        }
        // Order matters: the nodes and the stack are cleared first, and currentNode and position
        // are set before chooseDirection and relaxNeighbours read them.
        resetAllNodes();
        pathfinder.reset();
        pathfinder.currentNode = targetNode;
        pathfinder.setPosition(tmpPosE);
        chooseDirection(crew);
        relaxNeighbours(crew);
        buildPath(crew);
    }

    /**
     * True when the node, with no direction chosen, is the crew's start or goal node, or when the
     * edge from it in the chosen direction joins the start and goal nodes in either order.
     */
    public static final boolean isOnPath(final Crew crew) {
        boolean onPath = false;
        final Pathfinder pathfinder;
        if ((pathfinder = crew.pathfinder) != null && pathfinder.currentNode != null) {
            if (4 == pathfinder.direction) {
                if (pathfinder.currentNode == crew.startNode || pathfinder.currentNode == crew.goalNode) {
                    onPath = true;
                }
            }
            else {
                final Collision neighbour = Collision.neighbour(pathfinder.currentNode, pathfinder.direction);
                if (neighbour != null && ((pathfinder.currentNode == crew.startNode && neighbour == crew.goalNode) || (neighbour == crew.startNode && pathfinder.currentNode == crew.goalNode))) {
                    onPath = true;
                }
            }
        }
        return onPath;
    }

    public final void initIfNeeded() {
        if (0 == this.state) {
            this.reset();
            this.state = 1;
        }
    }

    public static final int manhattanDistance(final int[] from, final int[] to) {
        return Math.abs(from[0] - to[0]) + Math.abs(from[1] - to[1]);
    }

    /**
     * Manhattan distance between the two nodes' positions, written into the shared tmpPosA and
     * tmpPosB.
     */
    public static final int nodeDistance(final Collision from, final Collision to) {
        final int[] tmpPosA = Pathfinder.tmpPosA;
        final int[] tmpPosB = Pathfinder.tmpPosB;
        from.getPosition(tmpPosA);
        to.getPosition(tmpPosB);
        return manhattanDistance(tmpPosA, tmpPosB);
    }

    static {
        Pathfinder.tmpPosA = new int[2];
        Pathfinder.tmpPosB = new int[2];
        Pathfinder.tmpPosC = new int[2];
        Pathfinder.tmpPosD = new int[2];
        Pathfinder.tmpPosE = new int[2];
    }
}
