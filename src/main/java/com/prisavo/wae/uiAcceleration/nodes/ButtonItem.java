/*
 * Copies the "titles", "bgimg" and "bghover" properties into fields; a missing key leaves its
 * field null.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import com.prisavo.wae.uiAcceleration.Node;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

import java.util.Map;

public class ButtonItem extends Node{
	String title;
	String bgimg;
	String bghover;
	@Override
	public void parse(UiNodeDef def) {
		Map<String, String> props = def.getPropertys();
		title = props.get("titles");
		bgimg = props.get("bgimg");
		bghover = props.get("bghover");
	}
}
