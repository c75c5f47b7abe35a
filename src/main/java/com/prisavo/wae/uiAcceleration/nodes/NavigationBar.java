/*
 * Declares only a list of title strings on a node.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import com.prisavo.wae.uiAcceleration.Node;

import java.util.List;

public class NavigationBar extends Node {
    List<String> titles;
}
