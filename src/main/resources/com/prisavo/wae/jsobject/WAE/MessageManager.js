// Run by wae.create with the WAE.MessageManager proxy as this: drains the queue that
// MessageManager.postMessage/castMessage fill and hands each message to its object's on<type>.
this.checkMessage = function () {
	var m;
	while ((m = this.getMessage()) != "") {
		var e = eval("(" + m + ")");
		var deliver = function (o) { if (o && typeof o["on" + e.type] == "function") o["on" + e.type](e); };
		if (e.dst) wae.each(e.dst, deliver); else deliver(wae[e.id]);
	}
};
