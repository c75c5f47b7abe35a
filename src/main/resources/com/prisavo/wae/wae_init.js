// Page runtime: window.wae over the Java bridge "WaeJsObjectHelper" (see WaeJsObjectHelper.java).
// wae.create(name) makes a proxy of com.prisavo.wae.jsobject.<name>, kept as wae[id]; Java events
// arrive as wae[id].onX({arguments: [...], type: 'X', id: id}) and reach the handler the page set.
(function () {
	if (window.wae && window.wae._bridge) return;
	var bridge = window.WaeJsObjectHelper;
	var calls = { "int": "_callI", "java.lang.Integer": "_callI", "boolean": "_callB", "java.lang.Boolean": "_callB",
		"float": "_callF", "java.lang.Float": "_callF", "void": "_callV" };
	var wae = {
		_bridge: bridge,
		create: function (name) {
			var id = bridge._createobj(name);
			if (id < 0) return null;
			var obj = { id: id, _name: name };
			var list = JSON.parse(bridge._methodList(name));
			for (var i = 0; i + 2 < list.length; i += 3) {
				obj[list[i]] = method(id, list[i], calls[list[i + 2]] || "_callS");
			}
			var script = bridge._scripts(name);
			if (script.length > 0) new Function(script).call(obj);
			wae[id] = obj;
			return obj;
		},
		each: function (name, f) {
			for (var k in wae) if (wae[k] && wae[k]._name == name) f(wae[k]);
		},
		// called by the screen; a page that wants them replaces these
		onResume: function () {},
		onPause: function () {},
		onScreenOn: function () {},
		onScreenOff: function () {}
	};
	function method(id, name, call) {
		return function () {
			var args = [];
			for (var i = 0; i < arguments.length; i++) {
				args.push(arguments[i] === undefined ? "undefined" : encodeURIComponent("" + arguments[i]));
			}
			return bridge[call](id, name, args);
		};
	}
	window.wae = wae;
})();
