/*
 * Client side of an application page: turns clicks, keys, typing and scrolling into v4 actions,
 * posts them to the agent (fast submit) and applies the JSON answer to the page; calibrates the fonts.
 * Needs jQuery. The page sets ajaxSwingRequestId and ajaxSwingDocsURL; the header script sets
 * messageBundle, configurationBundle and, with keep-alive, ajaxSwingKeepSessionAlive.
 */

if (window.ajs && ajs.pingTimer) {	// the page was replaced by document.write: stop the old timer
	clearInterval(ajs.pingTimer);
}

var ajaxSwingKeepSessionAlive = false;

var ajs = {
	queue: [],		// actions waiting to be sent, the first one as actionString
	stored: [],		// {key, action}: typed text and scroll positions, sent before the next action
	busy: false,
	interval: 0,
	pingTimer: null,
	liveTimer: null,
	down: null,		// mouse press of a possible drag
	dragged: false,
	lastWheel: 0
};

function ajsForm() {
	return $("#AjaxSwingForm");
}

function ajsCsrfToken() {
	return ajsForm().find("input[name=__csrfToken]").val();
}

function ajsMessage(key, text) {
	return (window.messageBundle && messageBundle[key]) || text;
}

/* Posts url-encoded fields to the submit URL; the answer is read as text. */
function ajsPost(fields) {
	return $.ajax({ type: "POST", url: ajsForm().attr("action"), data: fields, dataType: "text" });
}

/* The JSON object of an answer, or null when the answer is a page. */
function ajsParse(text) {
	var t = $.trim(text);
	if (t.charAt(0) !== "{") {
		return null;
	}
	try {
		return JSON.parse(t);
	} catch (e) {
		return null;
	}
}

/* Shows a whole page sent instead of an update. */
function ajsShowPage(html) {
	setUpdateInterval(0);
	document.open();
	document.write(html);
	document.close();
}

/* Stores an action to go with the next request; a later one with the same key replaces it. */
function ajsStore(key, action) {
	for (var i = 0; i < ajs.stored.length; i++) {
		if (ajs.stored[i].key === key) {
			ajs.stored[i].action = action;
			return;
		}
	}
	ajs.stored.push({ key: key, action: action });
}

function ajsIsStored(key) {
	for (var i = 0; i < ajs.stored.length; i++) {
		if (ajs.stored[i].key === key) {
			return true;
		}
	}
	return false;
}

/* Sends an action (/<event>/<componentId>/<params>[/<modifiers>]) to the application. */
function v4Submit(action) {
	ajs.queue.push(action);
	ajsSend();
}

function ajsSend() {
	if (ajs.busy || ajs.queue.length === 0) {
		return;
	}
	var pipe = function (a) { return a.replace(/\|/g, "%7C"); };
	var stored = $.map(ajs.stored, function (s) { return pipe(s.action); });
	var post = $.map(ajs.queue.slice(1), pipe);
	var fields = {
		__Action: "v4",
		__FastSubmit: "true",
		actionString: ajs.queue[0],
		windowId: ajs.windowId || "",
		__csrfToken: ajsCsrfToken(),
		__RequestId: window.ajaxSwingRequestId,
		keepSessionAlive: "true"
	};
	if (stored.length) {
		fields.storedActions = stored;
	}
	if (post.length) {
		fields.postActions = post;
	}
	if (ajs.calibration) {
		fields.FontCalibrationData = ajs.calibration;
		ajs.calibration = null;
	}
	ajs.queue = [];
	ajs.stored = [];
	ajs.busy = true;
	ajsPost(fields).done(ajsApply).fail(ajsFailed).always(function () {
		ajs.busy = false;
		ajsSend();
	});
}

function ajsFailed(xhr) {
	showErrorMessageUI(ajsMessage("javascript.requestFailed", "The request failed") + " (" + xhr.status + " " + xhr.statusText + ")",
		0, null, ajsMessage("javascript.error", "Error"), { errorRefreshTime: 0 });
}

/* The JSON update of an answer, or null once a page it holds is shown or its redirect followed. */
function ajsUpdate(text) {
	var r = ajsParse(text);
	if (r === null) {
		ajsShowPage(text);
		return null;
	}
	if (r.redirectURL) {
		window.location.href = r.redirectURL;
		return null;
	}
	return r;
}

/* Applies the answer to a fast submit: a page, or the JSON update. */
function ajsApply(text) {
	var r = ajsUpdate(text);
	if (r === null) {
		return;
	}
	var active = document.activeElement, caret = null;
	if (active && $(active).hasClass("htmlInput")) {
		caret = { id: active.name, value: active.value, start: active.selectionStart, end: active.selectionEnd };
	}
	var states = r.actionableComponentStates || [];
	$.each(states, function (i, s) {
		var el = document.getElementById(s.componentId);
		if (s.action === 1) {
			$(el).remove();
		} else if (s.action === 2) {
			if (el) {
				$(el).replaceWith(s.html);
			} else {
				$(document.getElementById(s.parentId || "rootContainer")).append(s.html);
			}
		} else if (s.action === 3) {
			if (el) {
				$(el).replaceWith(s.html);
			} else if (s.parentId) {
				$(document.getElementById(s.parentId)).append(s.html);
			}
		}
	});
	$.each(states, function (i, s) {
		if (s.javaScript) {
			$.globalEval(s.javaScript);
		}
	});
	if (r.script) {
		$.globalEval(r.script);
	}
	if (r.activeWindowId) {
		ajs.windowId = r.activeWindowId;
	}
	ajsFocus(r.focusedComponentId, caret);
	if (typeof r.updateInterval === "number") {
		setUpdateInterval(r.updateInterval);
	}
	$.each(r.downloadFileURLs || [], function (i, url) {
		url += (url.indexOf("?") < 0 ? "?" : "&") + "csrfToken=" + encodeURIComponent(ajsCsrfToken());
		$("<iframe style='display:none'></iframe>").attr("src", url).appendTo("body");
	});
	if (r.urlForOpenInNewTab) {
		window.open(r.urlForOpenInNewTab, "_blank");
	}
}

/* Puts the browser focus where the application has it; a replaced input keeps text typed meanwhile and its caret. */
function ajsFocus(id, caret) {
	var input = id ? document.getElementById(id + "Input") : null;
	if (!input) {
		if (document.activeElement && $(document.activeElement).hasClass("htmlInput")) {
			document.activeElement.blur();
		}
		return;
	}
	if (document.activeElement !== input) {
		input.focus();
	}
	if (caret && caret.id === id) {
		if (ajsIsStored("type:" + id)) {
			input.value = caret.value;
		}
		try {
			input.setSelectionRange(caret.start, caret.end);
		} catch (e) {
		}
	}
}

/* Sets the ping interval in seconds; 0 stops pinging. */
function setUpdateInterval(sec) {
	sec = parseInt(sec, 10) || 0;
	if (sec === ajs.interval && (sec === 0 || ajs.pingTimer)) {
		return;
	}
	ajs.interval = sec;
	clearInterval(ajs.pingTimer);
	ajs.pingTimer = sec > 0 ? setInterval(ajsPing, sec * 1000) : null;
}

/* Asks whether the page needs an update; keeps the session alive only when the page says so. */
function ajsPing() {
	if (ajs.busy) {
		return;
	}
	if ($("#NoWindowsVisible").length) {	// no window yet: ask for the page again
		v4Submit("/update/global/");
		return;
	}
	ajsPost({
		__Action: "ping",
		__FastSubmit: "true",
		__csrfToken: ajsCsrfToken(),
		keepSessionAlive: ajaxSwingKeepSessionAlive ? "true" : "false"
	}).done(function (text) {
		var r = ajsUpdate(text);
		if (r === null) {
			return;
		}
		if (typeof r.updateInterval === "number") {
			setUpdateInterval(r.updateInterval);
		}
		if (r.update) {
			v4Submit("/update/global/");
		}
	});
}

/* Modifiers of an action: s shift, c ctrl, a alt, ac AltGr. */
function ajsModifiers(e) {
	if (e.originalEvent && e.originalEvent.getModifierState && e.originalEvent.getModifierState("AltGraph")) {
		return (e.shiftKey ? "s" : "") + "ac";
	}
	return (e.shiftKey ? "s" : "") + (e.ctrlKey ? "c" : "") + (e.altKey ? "a" : "");
}

/* The window div (v4 root) of an element. */
function ajsWindow(el) {
	return $(el).closest(".ajaxswingv4")[0];
}

/* x_y of an event relative to the window div. */
function ajsPoint(e, win) {
	var o = $(win).offset();
	return Math.round(e.pageX - o.left) + "_" + Math.round(e.pageY - o.top);
}

/* True when the element is scrolled by the browser. */
function ajsScrollable(el) {
	return /scroll|auto/.test($(el).css("overflow-x") + $(el).css("overflow-y"));
}

/* True when the event is on the native scroll bar of a browser-scrolled element. */
function ajsOnScrollBar(e) {
	var t = e.target;
	return ajsScrollable(t) && (e.offsetX > t.clientWidth || e.offsetY > t.clientHeight);
}

function ajsIsField(el) {
	return /^(INPUT|TEXTAREA|SELECT)$/.test(el.tagName);
}

/* Context menu on a window. */
function submitMouseMenu(id, e) {
	if (ajsIsField(e.target)) {
		return true;
	}
	ajs.windowId = id;
	v4Submit("/context/" + id + "/" + ajsPoint(e, document.getElementById(id)) + "/" + ajsModifiers(e));
	return false;
}

/* Legacy wheel event; only used where the standard wheel event is missing. */
function submitMouseWheelEvent(id, e) {
	if ("onwheel" in document) {
		return true;
	}
	return ajsWheel(id, e, -(e.wheelDelta || 0));
}

function submitWheelEvent(id, e) {
	return ajsWheel(id, e, e.deltaY);
}

/* A wheel over a browser-scrolled area scrolls it; elsewhere the application gets it. */
function ajsWheel(id, e, delta) {
	var win = document.getElementById(id);
	for (var el = e.target; el && el !== win; el = el.parentNode) {
		var oy = $(el).css("overflow-y");
		if ((oy === "scroll" || oy === "auto") && el.scrollHeight > el.clientHeight) {
			return true;
		}
	}
	var now = new Date().getTime();
	if (delta === 0 || ajs.busy || now - ajs.lastWheel < 100) {
		return false;
	}
	ajs.lastWheel = now;
	v4Submit("/mousewheel/" + id + "/" + ajsPoint(e, win) + "/" + ajsModifiers(e) + "~" + (delta > 0 ? 1 : -1));
	return false;
}

/* Scroll position of a pane with a scroll listener, sent at once. */
function onAjaxSwingScroll(el, id) {
	if (!ajsScrolledByServer(el)) {
		v4Submit("/scroll/" + id + "/" + el.scrollLeft + "_" + el.scrollTop);
	}
}

/* Scrolling set by the application itself needs no report. */
function ajsScrolledByServer(el) {
	var s = $(el).data("ajsScroll");
	return s && s.left === el.scrollLeft && s.top === el.scrollTop;
}

function ajsSetScroll(selector, left, top) {
	$(selector).each(function () {
		if (left !== null) {
			this.scrollLeft = left;
		}
		if (top !== null) {
			this.scrollTop = top;
		}
		$(this).data("ajsScroll", { left: this.scrollLeft, top: this.scrollTop });
	});
}

function scrollLeft(selector, px) {
	ajsSetScroll(selector, px, null);
}

function scrollTop(selector, px) {
	ajsSetScroll(selector, null, px);
}

function scrollTableHeaderLeft(selector, px) {
	$(selector).scrollLeft(px);
}

function scrollTableHeaderTop(selector, px) {
	$(selector).scrollTop(px);
}

/* Sets the text of an input (id without the Input suffix) unless the user changed it since. */
function onInputSetValue(id, text) {
	var input = document.getElementById(id + "Input");
	if (input && !ajsIsStored("type:" + id)) {
		input.value = text;
		$(input).attr("submittedValue", text);
	}
}

function onInputFocus(e, el) {
	ajs.windowId = $(ajsWindow(el)).attr("id") || ajs.windowId;
	return true;
}

function onInputMouseClick(e, el) {
	return true;
}

function cancelBubbleEvent(e) {
	e = e || window.event;
	if (e.stopPropagation) {
		e.stopPropagation();
	}
	e.cancelBubble = true;
	return true;
}

/* Enter must not submit the form. */
function onFormKeyDown(e) {
	e = e || window.event;
	var t = e.target || e.srcElement;
	return !((e.keyCode || e.which) === 13 && t.tagName !== "TEXTAREA");
}

function printPdf(name) {
	window.open(ajaxSwingDocsURL + "/temp/" + name, "_blank");
}

/* A message box; data.errorRefreshTime > 0 reloads the page after that many seconds. */
function showErrorMessageUI(message, type, callback, title, data) {
	data = data || {};
	$("#ajsMessage").remove();
	var box = $("<div id='ajsMessage' class='dialog border'><div class='ajsMessageTitle'></div>" +
		"<div class='ajsMessageText'></div><div class='ajsMessageRefresh'></div>" +
		"<div class='ajsMessageButtons'><button type='button'></button></div></div>");
	box.find(".ajsMessageTitle").text(title || ajsMessage("javascript.error", "Error"));
	box.find(".ajsMessageText").html(message || "");
	box.find("button").text(ajsMessage("javascript.ok", "OK")).on("click", function () {
		box.remove();
		if (callback) {
			callback();
		}
	});
	if (data.errorRefreshTime > 0) {
		box.find(".ajsMessageRefresh").text(data.errorMessageAutoRefreshText || "");
		setTimeout(function () {
			window.location.href = ajsForm().attr("action") || window.location.href;
		}, data.errorRefreshTime * 1000);
	}
	box.appendTo("body");
}

/* Typed text goes with the next action; without noupdate/disableLiveSubmit it is sent shortly after typing stops. */
function ajsTyped(input) {
	var id = input.name;
	if (input.value === $(input).attr("submittedValue")) {
		return;
	}
	ajsStore("type:" + id, "/type/" + id + "/" + input.value);
	$(input).attr("submittedValue", input.value);
	clearTimeout(ajs.liveTimer);
	if (!$(input).attr("noupdate") && !$(input).attr("disableLiveSubmit")) {
		ajs.liveTimer = setTimeout(function () {
			for (var i = 0; i < ajs.stored.length; i++) {
				if (ajs.stored[i].key === "type:" + id) {
					v4Submit(ajs.stored.splice(i, 1)[0].action);
				}
			}
		}, 500);
	}
}

/* Browser key code to Java key code, location to Java location. */
function ajsKey(e) {
	var k = e.which || e.keyCode;
	var map = { 46: 127, 45: 155, 173: 45, 186: 59, 187: 61, 188: 44, 189: 45, 190: 46, 191: 47,
		219: 91, 220: 92, 221: 93 };
	return (map[k] || k) + "_" + ((e.originalEvent && e.originalEvent.location || 0) + 1);
}

function ajsOnKeyDown(e) {
	var k = e.which || e.keyCode, t = e.target;
	if (k === 16 || k === 17 || k === 18 || k === 91 || k === 92 || k === 93 || k === 225) {
		return;
	}
	var input = $(t).hasClass("htmlInput"), area = t.tagName === "TEXTAREA";
	if (ajsIsField(t) && !input || $(t).closest("#ajsMessage").length) {
		return;	// the upload form, other native fields and the message box
	}
	var editKey = (e.ctrlKey || e.metaKey) && !e.altKey && /^(65|67|86|88|89|90)$/.test(String(k));
	var send;
	if (input) {
		ajsTyped(t);
		send = k === 9 || k === 27 || (k >= 112 && k <= 123 && k !== 116)
			|| (!area && (k === 13 || k === 33 || k === 34 || k === 38 || k === 40))
			|| ((e.ctrlKey || e.altKey) && !editKey);
	} else {
		send = !(k === 116 || k === 122 || k === 123);	// F5, F11, F12 stay the browser's
	}
	if (!send) {
		return;
	}
	e.preventDefault();
	var id = input ? t.name : "global";
	var ch = !input && e.key && e.key.length === 1 ? "_" + encodeURIComponent(e.key) : "";
	v4Submit("/keydown/" + id + "/" + ajsModifiers(e) + "_" + ajsKey(e) + ch);
}

/*
 * Font calibration, once a page: measures the labels the router answers to calibrate=true and sends
 * FontCalibrationData (name,size,coef; for the standard labels, :: the same for the capital ones,
 * coef = browser width / server width) with an update, so the page is painted again with them.
 */
function ajsCalibrate() {
	if (window.ajsCalibrated) {
		return;
	}
	window.ajsCalibrated = true;
	var send = function (data) {
		ajs.calibration = data;
		v4Submit("/update/global/");
	};
	ajsPost({ calibrate: "true", __csrfToken: ajsCsrfToken() }).done(function (html) {
		var box = $("<div style='position:absolute;left:-10000px;top:0;visibility:hidden'></div>").append($.parseHTML(html)).appendTo("body");
		var data = { standard: "", capital: "" };
		box.find(".JLabel .htmlString").each(function () {
			var server = parseFloat(this.style.width);
			this.style.width = "auto";
			data[$(this).parent().hasClass("capital") ? "capital" : "standard"] += this.style.fontFamily.replace(/\W/g, "") + ","
				+ parseInt(this.style.fontSize, 10) + "," + (this.getBoundingClientRect().width / server).toFixed(2) + ";";
		});
		box.remove();
		send(data.standard + "::" + data.capital);
	}).fail(function () {
		send("::");
	});
}

function ajsInit() {
	var doc = $(document);

	doc.on("keydown", ajsOnKeyDown);

	doc.on("input", ".htmlInput", function () {
		ajsTyped(this);
	});

	doc.on("mousedown", ".ajaxswingv4", function (e) {
		ajs.down = null;
		if (e.which === 1 && !ajsIsField(e.target) && !ajsOnScrollBar(e)) {
			ajs.down = { win: this, point: ajsPoint(e, this), x: e.pageX, y: e.pageY };
		}
	});

	doc.on("mouseup", ".ajaxswingv4", function (e) {
		var d = ajs.down;
		ajs.down = null;
		ajs.dragged = false;
		if (d && d.win === this && (Math.abs(e.pageX - d.x) > 4 || Math.abs(e.pageY - d.y) > 4)) {
			ajs.dragged = true;
			ajs.windowId = this.id;
			v4Submit("/dragXY/" + this.id + "/" + d.point + "_" + ajsPoint(e, this));
		}
	});

	doc.on("click", ".ajaxswingv4", function (e) {
		if (ajs.dragged || e.which !== 1 || ajsOnScrollBar(e)) {
			return;
		}
		ajs.windowId = this.id;
		var event = e.detail === 2 ? "click2" : "click";
		v4Submit("/" + event + "/" + this.id + "/" + ajsPoint(e, this) + "/" + ajsModifiers(e));
	});

	doc.on("mouseenter", "[data-mouse-enter]", function (e) {
		var win = ajsWindow(this);
		if (win && !ajs.busy) {
			v4Submit("/mouseEnter/" + win.id + "/" + ajsPoint(e, win));
		}
	});

	// scrolling of browser-scrolled panes goes with the next action
	document.addEventListener("scroll", function (e) {
		var el = e.target;
		if (!el.getAttribute || !ajsWindow(el) || !ajsScrollable(el) || ajsScrolledByServer(el)
				|| /onAjaxSwingScroll/.test(el.getAttribute("onscroll") || "")) {
			return;
		}
		var pane = $(el).parent().closest("[id]").attr("id");
		if (pane) {
			ajsStore("scroll:" + pane, "/scroll/" + pane + "/" + el.scrollLeft + "_" + el.scrollTop);
		}
	}, true);

	// file chooser: the upload goes with the form, cancel as an action
	ajsForm().on("submit", function (e) {
		var b = e.originalEvent && e.originalEvent.submitter;
		var chooser = b && $(b).parent().closest("[id]").attr("id");
		if (!chooser) {
			return false;
		}
		if (b.id === "upload_cancel") {
			v4Submit("/upload/" + chooser + "/cancel");
			return false;
		}
		if (!$(this).find("input[type=file]").val()) {
			return false;	// nothing chosen yet
		}
		$(this).find("input[name=actionString]").remove();
		$("<input type='hidden' name='actionString'>").val("/upload/" + chooser + "/").appendTo(this);
		return true;
	});

	var resizeTimer = null;
	$(window).on("resize", function () {
		clearTimeout(resizeTimer);
		resizeTimer = setTimeout(function () {
			v4Submit("/resize/global/" + $(window).width() + "_" + $(window).height());
		}, 400);
	});

	if (window.configurationBundle && configurationBundle["agent.allowTextSelection"] === "false") {
		$("body").addClass("ajsNoSelect");
	}

	ajsCalibrate();
}

$(ajsInit);
