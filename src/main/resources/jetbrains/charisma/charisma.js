// The product's client script, loaded by the layouts: the login form, the page header and the page footer (the parts
// the templates call on it: charisma.LoginFormUtil, charisma.smartui.RingController, charisma.RingCommonController).
var charisma = window.charisma || {};
charisma.smartui = charisma.smartui || {};

// The login form: its submit (and the "log in as guest" link) sends the login event of the page; the server answers
// by marking the form complete and submitting it natively to the AfterLogin action.
charisma.LoginFormUtil = (function () {
  var instance = null;

  function LoginFormUtil() {
    this.loginInput = null;
    this.passwordInput = null;
  }

  LoginFormUtil.prototype.fireOnInit = function () {
    var u = this;
    var form = u.loginInput.form;
    // the inputs' ids are "id_<component path>-<name>": the login event is "<component path>:methodCall_login"
    var path = u.loginInput.id.substring(3, u.loginInput.id.lastIndexOf("-"));
    function login(asGuest) {
      Webr.Event.callMethod(path + ":methodCall_login", {
        __param__loginOrEmail: asGuest ? "guest" : u.loginInput.value,
        __param__password: asGuest ? "" : u.passwordInput.value,
        __param__asGuest: asGuest ? "true" : "false"
      }, {preventDoubleSubmit: true});
    }
    form.addEventListener("submit", function (e) {
      if (!form.loginComplete) {
        e.preventDefault();
        login(false);
      }
    }, false);
    var guestLink = document.getElementById("id_" + path + "-loginAsGuestLink");
    if (guestLink) {
      guestLink.addEventListener("click", function (e) {
        e.preventDefault();
        login(true);
      }, false);
    }
  };

  return {
    getInstance: function () {
      if (!instance) {
        instance = new LoginFormUtil();
      }
      return instance;
    }
  };
})();

charisma.RingCommonController = (function () {
  // an item is a text, a link {label, url, target}, or an array of items
  function appendItem(parent, item) {
    if (item === null || item === undefined) {
      return;
    }
    if (Object.prototype.toString.call(item) === "[object Array]") {
      for (var i = 0; i < item.length; i++) {
        appendItem(parent, item[i]);
      }
    } else if (typeof item === "object") {
      var el = document.createElement(item.url ? "a" : "span");
      el.textContent = item.label;
      if (item.url) {
        el.href = item.url;
        if (item.target) {
          el.target = item.target;
        }
      }
      parent.appendChild(el);
    } else {
      parent.appendChild(document.createTextNode(String(item)));
    }
  }

  function appendItems(parent, className, items) {
    var el = document.createElement("div");
    el.className = className;
    for (var i = 0; i < (items || []).length; i++) {
      var line = document.createElement("div");
      appendItem(line, items[i]);
      el.appendChild(line);
    }
    parent.appendChild(el);
  }

  return {
    // the footer goes into the page's footer placeholder (or at the end of the page)
    initFooter: function (config, propertiesOnTheLeft) {
      var footer = document.createElement("div");
      footer.className = config.className || "footer";
      appendItems(footer, "footer__left", config.left);
      appendItems(footer, "footer__center", config.center);
      appendItems(footer, "footer__right", config.right);
      var placeholders = document.getElementsByClassName("footer-placeholder");
      (placeholders.length > 0 ? placeholders[placeholders.length - 1] : document.body).appendChild(footer);
    }
  };
})();

// The page header: the menu items of config.menu.left and config.menu.right as links, written where the header's
// script stands; the login/logout item calls config.methods.goToLoginScreen.
charisma.smartui.RingController = function (config) {
  var header = document.currentScript ? document.currentScript.parentNode : document.querySelector(".header");
  var nav = document.createElement("div");
  nav.className = "yt-header";

  function link(item) {
    var a = document.createElement("a");
    a.href = item.url || "#";
    a.className = item.className || "";
    if (item.title) {
      a.title = item.title;
    }
    if (item.image) {
      var img = document.createElement("img");
      img.src = item.image;
      img.alt = item.title || "";
      img.height = 25;
      a.appendChild(img);
    } else {
      a.textContent = item.label;
    }
    if (a.className.indexOf("yt-header__login-link") >= 0 && config.methods) {
      a.addEventListener("click", function (e) {
        e.preventDefault();
        config.methods.goToLoginScreen();
      }, false);
    }
    return a;
  }

  function addMenu(menu, className) {
    var part = document.createElement("span");
    part.className = className;
    for (var key in menu) {
      if (Object.prototype.hasOwnProperty.call(menu, key)) {
        var item = menu[key];
        if (item.items) {
          // a toggle with items: its label, then its items
          var group = document.createElement("span");
          group.className = item.className || "";
          group.appendChild(document.createTextNode(item.label + " "));
          for (var i = 0; i < item.items.length; i++) {
            group.appendChild(link(item.items[i]));
            group.appendChild(document.createTextNode(" "));
          }
          part.appendChild(group);
        } else {
          part.appendChild(link(item));
        }
        part.appendChild(document.createTextNode(" "));
      }
    }
    nav.appendChild(part);
  }

  addMenu(config.menu.left, "yt-header__left");
  addMenu(config.menu.right, "yt-header__right");
  header.insertBefore(nav, header.firstChild);
};

// The controller of the issue list page: the search field goes to the page of its query on Enter (the search
// button too); the names of the fields commands may name are kept for the command field.
var commonController = (function () {
  var searchUrl = null;
  var commandFields = [];
  var exceptionStateToggler = null;

  function search(field) {
    if (searchUrl !== null) {
      window.location.href = searchUrl.replace(/([?&]q=)[^&]*/, "$1" + encodeURIComponent(field.value));
    }
  }

  return {
    setSearchUrl: function (url) {
      searchUrl = url.indexOf("q=") >= 0 ? url : url + (url.indexOf("?") >= 0 ? "&" : "?") + "q=";
    },
    setSearchField: function (field, onChange) {
      field.addEventListener("keydown", function (e) {
        if (e.keyCode === 13) {
          e.preventDefault();
          search(field);
        }
      }, false);
      var button = document.getElementById(field.id.replace(/-searchField$/, "-searchSubmit"));
      if (button) {
        button.addEventListener("click", function () {
          search(field);
        }, false);
      }
    },
    setCommandFields: function (names) {
      commandFields = names;
    },
    // the header's switch of the user's exception stack traces, expanded or collapsed by default
    setExceptionStateToggler: function (toggler) {
      exceptionStateToggler = toggler;
    }
  };
})();

// ---- the issue list page: search bar, list, toolbars ----

// ---- the sidebars of the issue list page: folders, tags, filters ----

// ---- the issue page: comments, attachments, links, visibility ----

// ---- the other pages: header, release notes, error pages ----

// The page header's controls beyond its links (charisma.smartui.RingController above writes the links): the controller
// is window.ringController, as the header's answers and items call it. "What's New" shows the unseen features
// (config.menu.right.whatsNew.features), marks them seen and goes away; a "Shortcuts" link opens the shortcuts dialog.
charisma.smartui.RingController = (function (writeLinks) {
  function RingController(config) {
    var header = document.currentScript ? document.currentScript.parentNode : document.querySelector(".header");
    writeLinks.call(this, config);
    this.config = config;
    this.nav = header.querySelector(".yt-header");
    window.ringController = this;
    var controller = this;
    var whatsNew = this.nav.querySelector(".yt-header__whats-new");
    if (whatsNew) {
      whatsNew.addEventListener("click", function (e) {
        e.preventDefault();
        controller.showFeatures(config.menu.right.whatsNew.features || []);
      }, false);
    }
    if (config.methods && config.methods.showShorcuts) {
      var shortcuts = document.createElement("a");
      shortcuts.href = "#";
      shortcuts.className = "yt-header__shortcuts";
      shortcuts.textContent = "Shortcuts";
      shortcuts.addEventListener("click", function (e) {
        e.preventDefault();
        config.methods.showShorcuts();
      }, false);
      this.nav.lastChild.appendChild(shortcuts);
    }
  }

  // the features in a list under the header (a click on it closes it); once the server has them as seen, the
  // "What's New" item goes
  RingController.prototype.showFeatures = function (features) {
    var controller = this;
    var list = document.createElement("ul");
    list.className = "yt-header__features";
    for (var i = 0; i < features.length; i++) {
      var item = document.createElement("li");
      item.textContent = features[i];
      list.appendChild(item);
    }
    list.addEventListener("click", function () {
      list.parentNode.removeChild(list);
    }, false);
    this.nav.appendChild(list);
    jQuery.post("/rest/profile/allFeaturesSeen", function () {
      controller.removeWhatsNewToggle();
    }, "text");
  };

  RingController.prototype.removeWhatsNewToggle = function () {
    var whatsNew = this.nav.querySelector(".yt-header__whats-new");
    if (whatsNew) {
      whatsNew.parentNode.removeChild(whatsNew);
    }
  };

  return RingController;
})(charisma.smartui.RingController);

// The shortcuts dialog of the header: its × and its Close button hide it
document.addEventListener("click", function (e) {
  var close = e.target.closest(".shortcutsDlg [cn$='-shorcutsDlgClose'], .shortcutsDlg [cn$='-closeBtn']");
  if (close) {
    e.preventDefault();
    close.closest(".shortcutsDlg").style.display = "none";
  }
}, false);

// The error pages: "Back" goes back in the browser's history; the Exception page's buttons show the error details,
// go to the issue list, and report the crash with the text and the "send sensitive details" checkbox
document.addEventListener("click", function (e) {
  var control = e.target.closest(".errorPage [cn]");
  if (!control) {
    return;
  }
  var tc = control.getAttribute("tc");
  var name = control.getAttribute("cn").substring(tc.length + 1);
  if (name === "back" || name === "backButton") {
    e.preventDefault();
    window.history.back();
  } else if (name === "showExceptionButton") {
    document.getElementById("id_" + tc + "-exception").classList.toggle("hidden");
  } else if (name === "backToListButton") {
    Webr.Event.callMethod(tc + ":methodCall_backToList", {});
  } else if (name === "reportButton") {
    Webr.Event.callMethod(tc + ":methodCall_report", {
      __param__details: document.getElementById("id_" + tc + "-details").value,
      __param__sendExtended: document.getElementById("id_" + tc + "-sendDetails").checked
    }, {preventDoubleSubmit: true});
  }
}, false);

