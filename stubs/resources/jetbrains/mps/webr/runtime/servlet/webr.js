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
      if (!name || el.disabled || type === "file" || type === "button" || type === "submit" || type === "reset" || type === "image") {
        continue;
      }
      if (type === "checkbox") {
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

  return {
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

var cr = {
  findGlobal: function (widgetId) {
    return Webr.findGlobal(widgetId);
  }
};
