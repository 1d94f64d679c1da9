// Stand-in for the webr client script: posts the events of a page (widget events bound from the cn/tc attributes
// of elements, Webr.Event.callMethod calls, ticks) to /_events with the values of the page's inputs, and evaluates
// the answer, a script of Webr.cmd commands (replace a refreshed component, redirect, show a message, ...).
var Webr = (function () {
  var config = {windowId: null, eventsUrl: null};
  var events = {};
  var tickers = {};
  var pending = {};

  function findGlobal(widgetId) {
    return document.getElementById("id_" + widgetId);
  }

  function error(e) {
    if (window.console) {
      window.console.error(e);
    }
  }

  function evalGlobal(script) {
    if (script) {
      try {
        (0, eval)(script);
      } catch (e) {
        error(e);
      }
    }
  }

  function addInputs(add) {
    var elements = document.querySelectorAll("input, select, textarea");
    for (var i = 0; i < elements.length; i++) {
      var el = elements[i];
      var name = el.name || (el.id && el.id.indexOf("id_") === 0 ? el.id.substring(3) : null);
      var type = (el.type || "").toLowerCase();
      if (!name || el.disabled || type === "file" || type === "button" || type === "submit" || type === "reset" || type === "image" || el.closest(".combobox-popup")) {
        continue;
      }
      if (el.closest(".combobox")) {
        add(name, el.getAttribute("valueId") || "");
      } else if (type === "checkbox") {
        if (el.hasAttribute("value") && el.value !== "on") {
          if (el.checked) {
            add(name, el.value);
          }
        } else {
          add(name, el.checked ? "true" : "false");
        }
      } else if (type === "radio") {
        if (el.checked) {
          add(name, el.value);
        }
      } else if (el.tagName === "SELECT" && el.multiple) {
        for (var j = 0; j < el.options.length; j++) {
          if (el.options[j].selected) {
            add(name, el.options[j].value);
          }
        }
      } else {
        add(name, el.value);
      }
    }
    // a combo box without an input of its own posts the ids the user chose in it
    var combos = document.querySelectorAll(".combobox[cn]");
    for (var c = 0; c < combos.length; c++) {
      var chosen = combos[c].chosenIds;
      if (chosen && !combos[c].querySelector("input[name]")) {
        for (var n = 0; n < (chosen.length || 1); n++) {
          add(combos[c].id.substring(3), chosen.length ? chosen[n] : "");
        }
      }
    }
  }

  function post(eventName, params, source, options) {
    if (options && options.preventDoubleSubmit && pending[eventName]) {
      return;
    }
    var data = [];
    function add(name, value) {
      data.push(encodeURIComponent(name) + "=" + encodeURIComponent(value === undefined || value === null ? "" : String(value)));
    }
    add("__window", config.windowId);
    add("__event", eventName);
    addInputs(add);
    if (params) {
      for (var key in params) {
        if (Object.prototype.hasOwnProperty.call(params, key)) {
          var value = params[key];
          if (Object.prototype.toString.call(value) === "[object Array]") {
            for (var k = 0; k < value.length; k++) {
              add(key, value[k]);
            }
          } else {
            add(key, value);
          }
        }
      }
    }
    if (source) {
      for (var i = 0; i < 10; i++) {
        if (source.hasAttribute("p" + i)) {
          add("p" + i, source.getAttribute("p" + i));
        }
      }
      var withCallParam = source.closest("[cp]");
      if (withCallParam) {
        add("cp", withCallParam.getAttribute("cp"));
      }
    }
    pending[eventName] = true;
    var request = new XMLHttpRequest();
    request.open("POST", config.eventsUrl, true);
    request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    request.onreadystatechange = function () {
      if (request.readyState === 4) {
        delete pending[eventName];
        if (request.status === 200) {
          evalGlobal(request.responseText);
        } else {
          cmd.message("error", "Request failed: " + request.status);
        }
      }
    };
    request.send(data.join("&"));
  }

  function widgetEvent(element, kind) {
    var cn = element.getAttribute("cn");
    var tc = element.getAttribute("tc");
    if (!cn || !tc) {
      return null;
    }
    var name = tc + "-" + cn.substring(cn.lastIndexOf("-") + 1) + ":" + kind;
    return events[name] ? name : null;
  }

  function bind(domEvent, kinds) {
    document.addEventListener(domEvent, function (e) {
      for (var el = e.target; el && el.nodeType === 1; el = el.parentNode) {
        if (el.hasAttribute("cn")) {
          for (var i = 0; i < kinds.length; i++) {
            var name = widgetEvent(el, kinds[i]);
            if (name) {
              e.preventDefault();
              post(name, {}, el);
              return;
            }
          }
        }
      }
    }, false);
  }

  // The combo box: a div.combobox[cn] (with an input of its own, or opened by the regCC element before it through
  // regMBC2). Opened, it asks its Load event for the items (prefix: the typed text, skip); the answer calls
  // el.update(items, checked, size, a, b, multiple): items {text, id}, checked the ids ticked in a multiple choice.
  // A chosen item is kept by its id (the input's valueId) and posted with the combo's change event; listeners of the
  // element's "comboChange" DOM event get {id, text, ids} as its detail.
  var ComboBox = {
    open: function (combo) {
      ComboBox.close();
      var input = combo.querySelector("input[name]");
      var popup = document.createElement("div");
      popup.className = "combobox-popup";
      popup.style.cssText = "position:absolute;z-index:1000;background:#fff;border:1px solid #999;padding:2px;min-width:150px";
      popup.innerHTML = "<input class=\"combobox-filter\" autocomplete=\"off\"/><ul class=\"combobox-list\" style=\"list-style:none;margin:0;padding:0\"></ul>";
      var filter = popup.firstChild;
      if (input) {
        filter.style.display = "none";
        filter = input;
      }
      // what is typed or ticked in the popup is the combo's own business, not a change of the page's inputs
      popup.addEventListener("change", function (e) {
        e.stopPropagation();
      }, false);
      combo.appendChild(popup);
      combo.comboPopup = popup;
      filter.oninput = function () {
        ComboBox.load(combo, filter.value);
      };
      ComboBox.load(combo, input ? "" : filter.value);
      if (filter.focus) {
        filter.focus();
      }
    },
    load: function (combo, prefix) {
      var name = widgetEvent(combo, "Load");
      if (name) {
        combo.comboPrefix = prefix;
        post(name, {prefix: prefix, skip: 0}, combo);
      }
    },
    close: function () {
      var popups = document.querySelectorAll(".combobox-popup");
      for (var i = 0; i < popups.length; i++) {
        popups[i].parentNode.comboPopup = null;
        popups[i].parentNode.removeChild(popups[i]);
      }
    },
    update: function (combo, items, checked, size, a, b, multiple) {
      if (!combo.comboPopup) {
        return;
      }
      var list = combo.comboPopup.querySelector("ul");
      var prefix = (combo.comboPrefix || "").toLowerCase();
      if (multiple && !combo.chosenIds) {
        combo.chosenIds = (checked || []).slice();
      }
      list.innerHTML = "";
      for (var i = 0; i < items.length; i++) {
        if (prefix && String(items[i].text).toLowerCase().indexOf(prefix) < 0) {
          continue;
        }
        var li = document.createElement("li");
        li.className = "combobox-item " + (items[i].styleClass || "");
        li.setAttribute("data-id", items[i].id);
        li.style.cursor = "pointer";
        if (multiple) {
          var box = document.createElement("input");
          box.type = "checkbox";
          box.checked = combo.chosenIds.indexOf(items[i].id) >= 0;
          li.appendChild(box);
        }
        li.appendChild(document.createTextNode(items[i].text));
        li.onclick = (function (item) {
          return function (e) {
            e.stopPropagation();
            ComboBox.choose(combo, item, multiple);
          };
        })(items[i]);
        list.appendChild(li);
      }
    },
    choose: function (combo, item, multiple) {
      var input = combo.querySelector("input[name]");
      if (multiple) {
        var at = combo.chosenIds.indexOf(item.id);
        if (at >= 0) {
          combo.chosenIds.splice(at, 1);
        } else {
          combo.chosenIds.push(item.id);
        }
        var box = combo.comboPopup.querySelector("li[data-id='" + item.id + "'] input");
        if (box) {
          box.checked = at < 0;
        }
      } else {
        combo.chosenIds = [item.id];
        combo.setAttribute("_valueId", item.id);
        if (input) {
          input.value = item.text;
          input.setAttribute("valueId", item.id);
        }
        ComboBox.close();
      }
      var change = widgetEvent(combo, "change");
      if (change) {
        post(change, {}, combo);
      }
      var event = document.createEvent("CustomEvent");
      event.initCustomEvent("comboChange", true, true, {id: item.id, text: item.text, ids: combo.chosenIds});
      combo.dispatchEvent(event);
    },
    init: function (root) {
      var combos = (root || document).querySelectorAll(".combobox[cn]");
      for (var i = 0; i < combos.length; i++) {
        (function (combo) {
          if (combo.update) {
            return;
          }
          combo.update = function (items, checked, size, a, b, multiple) {
            // a single choice's answer (the toolbar's tags) has other values after the items: only true is multiple
            ComboBox.update(combo, items, checked, size, a, b, multiple === true);
          };
          var opener = combo.querySelector("input[name], .arrow");
          if (opener) {
            combo.addEventListener("click", function (e) {
              if (!combo.comboPopup && !e.target.closest(".combobox-popup")) {
                ComboBox.open(combo);
              }
            }, false);
          }
        })(combos[i]);
      }
    }
  };

  document.addEventListener("click", function (e) {
    if (!e.target.closest(".combobox") && !e.target.closest(".regCC")) {
      ComboBox.close();
    }
  }, false);

  // the tickers of the page (elements with cn and interval): their tick event is posted at that interval
  function initTickers(root) {
    var elements = (root || document).querySelectorAll("[cn][interval]");
    for (var i = 0; i < elements.length; i++) {
      var name = widgetEvent(elements[i], "tick");
      if (name && !tickers[elements[i].id.substring(3)]) {
        cmd.startTick(elements[i].id.substring(3), name, parseInt(elements[i].getAttribute("interval"), 10));
      }
    }
  }

  // the popups of the page (.popupComponent): shown next to the element they are for (after the combo opener that
  // holds it, so that a click in the popup opens no combo), hidden
  function initPopups(root) {
    var popups = (root || document).querySelectorAll(".popupComponent[cn]");
    for (var i = 0; i < popups.length; i++) {
      popups[i].show = function (modal, anchor) {
        this.style.display = "block";
        anchor = anchor && (anchor.closest(".regCC") || anchor);
        if (anchor && anchor.parentNode && this.parentNode !== anchor.parentNode) {
          anchor.parentNode.insertBefore(this, anchor.nextSibling);
        }
      };
      popups[i].hide = function () {
        this.style.display = "none";
      };
    }
  }

  // a dialog (.jt-dialog) is shown by Webr.cmd.setVisible or its own setVisible only: one rendered anew starts hidden
  function initDialogs(root) {
    var dialogs = (root || document).querySelectorAll(".jt-dialog");
    for (var i = 0; i < dialogs.length; i++) {
      if (!dialogs[i].style.display) {
        dialogs[i].style.display = "none";
      }
      dialogs[i].setVisible = function (visible) {
        cmd.setVisible(this.id.substring(3), visible);
      };
    }
  }

  function initParts(root) {
    Webr.component.Menu.init(root);
    initDialogs(root);
    initPopups(root);
    ComboBox.init(root);
    initTickers(root);
  }

  bind("click", ["click"]);
  bind("change", ["change", "valuechange"]);
  bind("submit", ["submit"]);

  var messages = null;

  var cmd = {
    register: function (names) {
      events = {};
      var list = names ? names.split("\n") : [];
      for (var i = 0; i < list.length; i++) {
        events[list[i]] = true;
      }
      initParts(document);
    },
    replace: function (id, html, script) {
      var el = document.getElementById(id);
      if (el) {
        var holder = document.createElement("div");
        holder.innerHTML = html;
        var scripts = holder.getElementsByTagName("script");
        var inline = [];
        for (var i = 0; i < scripts.length; i++) {
          inline.push(scripts[i].text);
        }
        var parent = el.parentNode;
        while (holder.firstChild) {
          parent.insertBefore(holder.firstChild, el);
        }
        parent.removeChild(el);
        initParts(parent);
        for (var j = 0; j < inline.length; j++) {
          evalGlobal(inline[j]);
        }
      }
      evalGlobal(script);
    },
    reload: function () {
      window.location.reload();
    },
    message: function (kind, text, widgetId, timeout) {
      if (!messages || !messages.parentNode) {
        messages = document.createElement("div");
        messages.className = "webr-messages";
        messages.style.cssText = "position:fixed;top:0;left:0;right:0;z-index:10000;text-align:center";
        document.body.appendChild(messages);
      }
      var message = document.createElement("div");
      message.className = "webr-message webr-message-" + kind;
      message.style.cssText = "display:inline-block;margin:4px;padding:6px 12px;border:1px solid #999;background:" + (kind === "error" ? "#fdd" : "#ffd");
      message.textContent = text;
      message.onclick = function () {
        message.parentNode.removeChild(message);
      };
      messages.appendChild(message);
      if (timeout > 0) {
        window.setTimeout(function () {
          if (message.parentNode) {
            message.parentNode.removeChild(message);
          }
        }, timeout);
      }
      if (widgetId) {
        cmd.highlight(widgetId, null);
      }
    },
    setVisible: function (widgetId, visible) {
      var el = findGlobal(widgetId);
      if (el) {
        el.style.display = visible ? "block" : "none";
      }
    },
    highlight: function (widgetId, text, focus) {
      var el = findGlobal(widgetId);
      if (el) {
        el.className += " error";
        if (text) {
          el.title = text;
        }
        if (focus && el.focus) {
          el.focus();
        }
      }
      if (text) {
        cmd.message("error", text, null, 5000);
      }
    },
    startTick: function (widgetId, eventName, period) {
      cmd.stopTick(widgetId);
      tickers[widgetId] = window.setInterval(function () {
        post(eventName, {}, null, {preventDoubleSubmit: true});
      }, period);
    },
    stopTick: function (widgetId) {
      if (tickers[widgetId]) {
        window.clearInterval(tickers[widgetId]);
        delete tickers[widgetId];
      }
    }
  };

  function popup(kind) {
    return {
      show: function (text) {
        cmd.message(kind, text, null, 5000);
      }
    };
  }

  // the state of the page kept in the location's hash: #name=value&name2=value2
  var pageState = {
    get: function (name) {
      var pairs = window.location.hash.replace(/^#/, "").split("&");
      for (var i = 0; i < pairs.length; i++) {
        var pair = pairs[i].split("=");
        if (decodeURIComponent(pair[0]) === name) {
          return pair.length > 1 ? decodeURIComponent(pair[1]) : "";
        }
      }
      return null;
    }
  };

  // the browser must have what this script uses; otherwise the page goes to ERROR_URL
  var checkBrowser = {
    ERROR_URL: null,
    CHROME_FRAME_INSTALL_URL: null,
    check: function () {
      if (!(window.XMLHttpRequest && document.querySelectorAll && window.Element && Element.prototype.closest) && checkBrowser.ERROR_URL) {
        window.location.href = checkBrowser.ERROR_URL;
      }
    }
  };

  window.regMBC2 = function (opener, e) {
    var combo = opener.nextElementSibling;
    while (combo && !combo.classList.contains("combobox")) {
      combo = combo.nextElementSibling;
    }
    if (combo) {
      if (e) {
        e.stopPropagation();
      }
      ComboBox.open(combo);
    }
    return false;
  };

  return {
    component: {
      ComboBox: ComboBox
    },
    util: {
      PageStateStore: {
        getInstance: function () {
          return pageState;
        }
      },
      CheckBrowser: checkBrowser,
      Util: {
        isSearchBot: /bot|crawl|spider|slurp/i.test(navigator.userAgent)
      }
    },
    init: function (windowId, eventsUrl) {
      config.windowId = windowId;
      config.eventsUrl = eventsUrl;
    },
    error: error,
    cmd: cmd,
    findGlobal: findGlobal,
    Event: {
      callMethod: function (eventPath, params, options) {
        post(eventPath, params, null, options);
      },
      redirect: function (url) {
        window.location.href = url;
      }
    },
    event: {
      PopupMessage: {
        SYSTEM: popup("system"),
        INLINE_SYSTEM: popup("inline")
      }
    }
  };
})();

// ---- components of the issue list page ----

// ClassToggler.bind(togglerId, targetId, className, closeOnClickOutside, onAdd, onRemove): a click on the toggler
// puts the class on the target or takes it off, and calls onAdd or onRemove
Webr.component.ClassToggler = {
  bind: function (togglerId, targetId, className, closeOnClickOutside, onAdd, onRemove) {
    var toggler = document.getElementById(togglerId);
    if (!toggler) {
      return;
    }
    function set(on) {
      var target = document.getElementById(targetId);
      if (target && target.classList.contains(className) !== on) {
        target.classList.toggle(className);
        var callback = on ? onAdd : onRemove;
        if (callback) {
          callback();
        }
      }
    }
    toggler.addEventListener("click", function (e) {
      e.preventDefault();
      var target = document.getElementById(targetId);
      set(!(target && target.classList.contains(className)));
    }, false);
    if (closeOnClickOutside) {
      document.addEventListener("click", function (e) {
        var target = document.getElementById(targetId);
        if (target && !target.contains(e.target) && !toggler.contains(e.target)) {
          set(false);
        }
      }, false);
    }
  }
};

// Menu: a menu button (.jt-menu-button) and its items (the ul.jt-menu after it), shown and hidden by a click on the
// button; getMenu(button) is the menu of the button, with its anchor and setEnabled
Webr.component.Menu = (function () {
  function Menu(anchor) {
    this.anchor = anchor;
    this.items = anchor.nextElementSibling && anchor.nextElementSibling.classList.contains("jt-menu") ? anchor.nextElementSibling : null;
    this.setVisible(false);
  }

  Menu.prototype.setVisible = function (visible) {
    if (this.items) {
      this.items.style.display = visible ? "block" : "none";
    }
  };

  Menu.prototype.setEnabled = function (enabled) {
    this.anchor.disabled = !enabled;
    if (!enabled) {
      this.setVisible(false);
    }
  };

  function getMenu(anchor) {
    if (!anchor.webrMenu) {
      anchor.webrMenu = new Menu(anchor);
    }
    return anchor.webrMenu;
  }

  document.addEventListener("click", function (e) {
    var anchor = e.target.closest(".jt-menu-button");
    var buttons = document.querySelectorAll(".jt-menu-button");
    for (var i = 0; i < buttons.length; i++) {
      var menu = getMenu(buttons[i]);
      menu.setVisible(buttons[i] === anchor && !buttons[i].disabled && menu.items !== null && menu.items.style.display === "none");
    }
  }, false);

  return {
    getMenu: getMenu,
    // the menus of the page's part (rendered anew) start closed
    init: function (root) {
      var buttons = root.querySelectorAll(".jt-menu-button");
      for (var i = 0; i < buttons.length; i++) {
        getMenu(buttons[i]);
      }
    }
  };
})();

// ---- components of the issue page ----

// An element cut to a height (a long list of comments, higher than the height) is shown in full once it is clicked
Webr.component.ElementExpander = {
  addExpandListener: function (element, height) {
    element.addEventListener("click", function () {
      if (element.scrollHeight > height) {
        element.style.maxHeight = "";
        element.style.overflowY = "";
      }
    }, false);
  }
};

// A dialog of the page (.jt-dialog) is open while Webr.cmd.setVisible keeps it shown
Webr.component.panel = Webr.component.panel || {};
Webr.component.panel.Dialog = {
  isModalVisible: function () {
    var dialogs = document.querySelectorAll(".jt-dialog");
    for (var i = 0; i < dialogs.length; i++) {
      if (dialogs[i].style.display !== "none") {
        return true;
      }
    }
    return false;
  }
};

// ---- components of the other pages ----

// The inline editor: a span[cn][pid][eid] for the element of its pid (the presentation). A click on that posts the
// editor's createeditor event (its p0 with it); the answer gives the editor's HTML to setEditor, which shows it in place
// of the presentation. Enter in the editor's input (the element of its eid) posts the submit event with the page's
// inputs; the answer gives setPresentation the presentation to show again.
Webr.component.InlineEditor = (function () {
  function post(span, kind) {
    var cn = span.getAttribute("cn");
    Webr.Event.callMethod(span.getAttribute("tc") + "-" + cn.substring(cn.lastIndexOf("-") + 1) + ":" + kind, {p0: span.getAttribute("p0")}, {preventDoubleSubmit: true});
  }

  function getInlineEditor(span) {
    if (span && !span.setEditor) {
      span.setEditor = function (html) {
        span.innerHTML = html;
        document.getElementById(span.getAttribute("pid")).style.display = "none";
        var input = document.getElementById(span.getAttribute("eid"));
        input.addEventListener("keydown", function (e) {
          if (e.keyCode === 13) {
            e.preventDefault();
            post(span, "submit");
          }
        }, false);
        input.focus();
      };
      span.setPresentation = function (html) {
        var presentation = document.getElementById(span.getAttribute("pid"));
        presentation.insertAdjacentHTML("afterend", html);
        presentation.parentNode.removeChild(presentation);
        span.innerHTML = "";
      };
    }
    return span;
  }

  document.addEventListener("click", function (e) {
    var presentation = e.target.closest("[id]");
    var editors = document.querySelectorAll("span[cn][pid]");
    for (var i = 0; presentation && i < editors.length; i++) {
      if (editors[i].getAttribute("pid") === presentation.id) {
        e.preventDefault();
        post(getInlineEditor(editors[i]), "createeditor");
      }
    }
  }, false);

  return {
    getInlineEditor: getInlineEditor
  };
})();

// Stand-in for the usage analytics service of the pages (not in this code): the events a page tracks are kept in it
var analytics = {
  events: [],
  trackEvent: function (category, action) {
    analytics.events.push(category + ":" + action);
  }
};

var cr = {
  // the element of a widget; a widget of a list has the item's parameters after its name: id_<widget>_<p0>_<p1>
  findGlobal: function (widgetId, params) {
    return Webr.findGlobal(params && params.length ? widgetId + "_" + params.join("_") : widgetId);
  }
};
