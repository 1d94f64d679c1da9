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
      field.onWatch = onChange;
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

// The search field's completion and highlighting, asked of /rest/search (suggest, underline) for the field's query in
// the search context (folder id wfId): bind(field, methods) gives the field its methods, $(field) finds them again.
charisma.RestMethods = function (folderId) {
  this.folderId = folderId;
  this.field = null;
};

charisma.RestMethods.bind = function (field, methods) {
  if (field) {
    methods.field = field;
    field.restMethods = methods;
  }
};

charisma.RestMethods.$ = function (field) {
  return field.restMethods;
};

charisma.RestMethods.prototype.get = function (method, parameters, onAnswer) {
  var query = "query=" + encodeURIComponent(this.field.value) + (this.folderId ? "&wfId=" + encodeURIComponent(this.folderId) : "");
  for (var name in parameters) {
    if (Object.prototype.hasOwnProperty.call(parameters, name)) {
      query += "&" + name + "=" + encodeURIComponent(parameters[name]);
    }
  }
  var request = new XMLHttpRequest();
  request.open("GET", "/rest/search/" + method + "?" + query, true);
  request.setRequestHeader("Accept", "application/json");
  request.onreadystatechange = function () {
    if (request.readyState === 4 && request.status === 200) {
      onAnswer(JSON.parse(request.responseText));
    }
  };
  request.send(null);
};

// the completions of the word at the caret, listed under the field; a chosen one goes into the query
charisma.RestMethods.prototype.suggest = function () {
  var methods = this;
  var field = this.field;
  this.get("suggest", {caret: field.selectionStart === undefined ? field.value.length : field.selectionStart}, function (suggest) {
    var list = field.suggestList;
    if (!list) {
      list = field.suggestList = document.createElement("ul");
      list.className = "search-suggest";
      field.parentNode.insertBefore(list, field.nextSibling);
    }
    list.innerHTML = "";
    var items = suggest.items || [];
    for (var i = 0; i < items.length; i++) {
      var li = document.createElement("li");
      li.className = "search-suggest__item";
      li.textContent = (items[i].pre || "") + items[i].o + (items[i].suf || "") + (items[i].d ? " " + items[i].d : "");
      li.onclick = (function (item) {
        return function () {
          var query = suggest.query;
          field.value = query.substring(0, item.cs) + (item.pre || "") + item.o + (item.suf || "") + query.substring(item.ce);
          field.setSelectionRange(item.cp, item.cp);
          list.innerHTML = "";
          field.focus();
          methods.underline();
        };
      })(items[i]);
      list.appendChild(li);
    }
  });
};

// the parts of the query the search language does not know are marked, with the reason as their title
charisma.RestMethods.prototype.underline = function () {
  var field = this.field;
  this.get("underline", {}, function (underline) {
    var errors = [];
    for (var i = 0; i < underline.ranges.length; i++) {
      if (underline.ranges[i].styleClass === "error" && errors.indexOf(underline.ranges[i].title) < 0) {
        errors.push(underline.ranges[i].title);
      }
    }
    field.classList[errors.length > 0 ? "add" : "remove"]("search-error");
    field.title = errors.join("\n");
  });
};

commonController.underlineSearchQuery = function (field) {
  charisma.RestMethods.$(field).underline();
};

// the search field's watcher: what the user types is handed to the field's onWatch (its completion), once the
// typing has paused for the watcher's delay
if (window.HTMLInputElement) {
  HTMLInputElement.prototype.attachWatcher = function () {
    var field = this;
    field.addEventListener("input", function () {
      window.clearTimeout(field.watchTimer);
      field.watchTimer = window.setTimeout(function () {
        if (field.onWatch) {
          field.onWatch();
        }
      }, field.watcherDelay || 0);
    }, false);
  };
  HTMLInputElement.prototype.setWatcherDelay = function (delay) {
    this.watcherDelay = delay;
  };
}

// The debugging trace of the page scripts
function trace(message) {
  if (window.console) {
    window.console.log(message);
  }
}

// The tooltip of a control: its title
charisma.smartui.TooltipDirection = {TOP: "top"};
charisma.smartui.Tooltip = function (target, text) {
  var elements = target && target.jquery ? target.get() : (target ? [target] : []);
  for (var i = 0; i < elements.length; i++) {
    elements[i].title = text;
  }
};

// The copy of text to the clipboard through a Flash movie: the movie (given to init) is not in this code
charisma.smartui.TextCopier = {
  movieUrl: null,
  init: function (movieUrl) {
    charisma.smartui.TextCopier.movieUrl = movieUrl;
  }
};

// The toolbar of the issue list: its buttons that act on the ticked issues are enabled while some are ticked
charisma.smartui.Toolbar = function (element) {
  this.element = element;
};

charisma.smartui.Toolbar.prototype.selectionChanged = function (count) {
  var buttons = this.element ? this.element.querySelectorAll("#commandToolbarPart .jt-button, #commandToolbarPart .jt-menu-button") : [];
  for (var i = 0; i < buttons.length; i++) {
    buttons[i].disabled = count === 0;
  }
};

// The pager of the issue list: the links of its first, previous, next and last pages
charisma.smartui.Pager = function (links) {
  this.links = links;
};

// The menus of the toolbar that depend on the ticked issues: told when the ticked issues change
var CommandToolbarGuard = (function () {
  var registered = [];
  return {
    registerHandlers: function (menu, guard, handlers) {
      registered.push(handlers);
    },
    checkedItemsUpdated: function () {
      for (var i = 0; i < registered.length; i++) {
        registered[i].checkedItemsUpdated();
      }
    }
  };
})();

// The issue list: its issues (.issueContainer[iid]), the ticked ones, the focused one (the last clicked)
var issues = (function () {
  function IssuesList(config) {
    this.config = config;
    this.content = config.content;
    this.allFoundIssuesAreSelected = false;
    this.toolbar = null;
    this.focused = null;
    var list = this;
    this.content.addEventListener("change", function (e) {
      if (e.target.type === "checkbox" && e.target.closest(".issue-controls")) {
        list.selectionChanged();
      }
    }, false);
    this.content.addEventListener("click", function (e) {
      var issue = e.target.closest(".issueContainer[iid]");
      if (issue) {
        list.focus(issue);
      }
    }, false);
  }

  IssuesList.prototype.getIssues = function () {
    return this.content.querySelectorAll(".issueContainer[iid]");
  };

  IssuesList.prototype.getSelected = function () {
    return this.content.querySelectorAll(".issue-controls input[type=checkbox]:checked");
  };

  IssuesList.prototype.focus = function (issue) {
    if (this.focused) {
      this.focused.classList.remove("focused");
    }
    this.focused = issue;
    if (issue) {
      issue.classList.add("focused");
    }
  };

  IssuesList.prototype.selectionChanged = function () {
    if (this.toolbar) {
      this.toolbar.selectionChanged(this.getSelected().length);
    }
    CommandToolbarGuard.checkedItemsUpdated();
  };

  // the issues the toolbar acts on: the ticked ones, else the focused one
  IssuesList.prototype.getActedOn = function () {
    var result = [];
    var selected = this.getSelected();
    for (var i = 0; i < selected.length; i++) {
      result.push(selected[i].closest(".issueContainer[iid]"));
    }
    return result.length > 0 || !this.focused ? result : [this.focused];
  };

  // all issues of the page ticked or not, as the select-all box of the toolbar is; the server is told with the
  // box's "clickSelectAll" event (it shows the banner that offers to select all found issues)
  IssuesList.prototype.selectAll = function (box) {
    this.allFoundIssuesAreSelected = false;
    var boxes = this.content.querySelectorAll(".issue-controls input[type=checkbox]");
    for (var i = 0; i < boxes.length; i++) {
      boxes[i].checked = box.checked;
    }
    this.selectionChanged();
    $(box).trigger("clickSelectAll");
  };

  IssuesList.prototype.clearSelectedAll = function () {
    var box = this.toolbar && this.toolbar.element ? this.toolbar.element.querySelector(".selectAll input") : null;
    if (box && box.checked) {
      box.checked = false;
      this.selectAll(box);
    }
    this.allFoundIssuesAreSelected = false;
    var selected = this.getSelected();
    for (var i = 0; i < selected.length; i++) {
      selected[i].checked = false;
    }
    this.selectionChanged();
  };

  IssuesList.prototype.setToolbar = function (toolbar) {
    this.toolbar = toolbar;
    this.selectionChanged();
  };

  var controller = {
    issuesList: null,
    updateIssueList: function (config) {
      var toolbar = controller.issuesList ? controller.issuesList.toolbar : null;
      controller.issuesList = new IssuesList(config);
      controller.issuesList.toolbar = toolbar;
      if (config.focusOnLoad) {
        controller.focusIssue();
      }
    },
    // the issue to outline (the list's), else the first one, focused and shown
    focusIssue: function () {
      var list = controller.issuesList;
      var outlined = list.config.outlineIssueId ? list.content.querySelector(".issueContainer[iid='" + list.config.outlineIssueId + "']") : null;
      var issue = outlined || list.getIssues()[0];
      list.focus(issue);
      if (issue && issue.scrollIntoView) {
        issue.scrollIntoView();
      }
    },
    // the sidebar's toggler runs along the whole list
    updateSidebarTogglerPositionAndHeight: function () {
      var list = controller.issuesList;
      var toggler = list ? list.content.querySelector(".sidebar-toggler") : null;
      if (toggler) {
        toggler.style.height = list.content.offsetHeight + "px";
      }
    }
  };
  return controller;
})();

commonController.getSelectedIssuesCount = function () {
  return issues.issuesList ? issues.issuesList.getSelected().length : 0;
};

// the id (as "DEMO-1") of an issue of the list
function listedIssueId(issue) {
  return issue.querySelector(".issueId").textContent.trim();
}

commonController.getFocusedIssueId = function () {
  var focused = issues.issuesList ? issues.issuesList.focused : null;
  return focused ? listedIssueId(focused) : null;
};

// an issue the server rendered anew (issue: its entity id) is focused again if it was, or if the server says so
commonController.issueRedrawn = function (issueId, focus) {
  var list = issues.issuesList;
  var issue = list ? list.content.querySelector(".issueContainer[iid='" + issueId + "']") : null;
  if (issue && (focus || (list.focused && list.focused !== issue && list.focused.getAttribute("iid") === issueId))) {
    list.focus(issue);
  }
  if (list) {
    list.selectionChanged();
  }
  return issue;
};

// a click on an element of the list page that matches the selector: the handler gets the element
function onListClick(selector, handler) {
  document.addEventListener("click", function (e) {
    var element = e.target.closest ? e.target.closest(selector) : null;
    if (element) {
      e.preventDefault();
      handler(element, issues.issuesList);
    }
  }, false);
}

// the print button opens the printable list of the list's folder and query (the PrintIssueList action)
onListClick("[cn$='-printIssues']", function (button, list) {
  var data = list.config.sortData;
  window.open("/_dispatch/PrintIssueList?projectKey=" + encodeURIComponent(data.wfId) + "&query=" + encodeURIComponent(data.queryString), "_blank");
});

// the pen opens the ticked (else the focused) issue for editing
onListClick("[cn$='-editIssue']", function (pen, list) {
  var issue = list.getActedOn()[0];
  if (issue) {
    list.config.toggleEditMode(issue.getAttribute("iid"));
  }
});

// the detail levels of the list: one line, compact, detailed (from the tree view, the list is found anew)
onListClick(".sb-change-dl-btn", function (link, list) {
  Webr.Event.callMethod(link.closest("[cn$='-issuesContent']").getAttribute("tc") + ":methodCall_changeDetailLevel", {
    __param__level: link.getAttribute("p0"),
    __param__shouldForceRefresh: list.config.sortData.isHierarchyMode()
  });
});

// the toggle of an issue shows or hides its description; the issue keeps its mark of the manual order
onListClick(".toggleDescrAnchor", function (toggle) {
  var issue = toggle.closest(".issueContainer[iid]");
  Webr.Event.callMethod(issue.getAttribute("tc") + ":methodCall_toggleExpandIssue", {__param__marked: issue.classList.contains("marked")});
});

// "search in everything" when nothing is found in the context folder
onListClick("[cn$='-findGlobal']", function (link) {
  Webr.Event.callMethod(link.getAttribute("tc") + ":methodCall_searchInEverything", {});
});

// the × of the manual order shown first: the folder forgets the order
onListClick("[cn$='-resetCustomOrder']", function (link) {
  Webr.Event.callMethod(link.getAttribute("tc") + ":methodCall_resetCustomOrder", {});
});

// the select-all box of the toolbar ticks the issues of the page
document.addEventListener("change", function (e) {
  var list = issues.issuesList;
  if (list && list.toolbar && e.target.closest(".selectAll") && list.toolbar.element.contains(e.target)) {
    list.selectAll(e.target);
  }
}, false);

// the context of the search (the combo before the search field): the chosen folder becomes the user's context
document.addEventListener("comboChange", function (e) {
  if (e.target.classList.contains("selectProject")) {
    Webr.Event.callMethod(e.target.getAttribute("tc") + ":methodCall_changeContext", {__param__folder: e.detail.id});
  }
}, false);

// the attach items of the toolbar attach to the ticked (else the focused) issue, which is focused, so that the
// list shows it anew when the files are uploaded
document.addEventListener("click", function (e) {
  var list = issues.issuesList;
  if (e.target.closest && e.target.closest("#commandToolbarPart .yt-attach") && list && window.attachActionsController) {
    list.focus(list.getActedOn()[0] || null);
    attachActionsController.issueId = commonController.getFocusedIssueId();
  }
}, true);

// The tag button of the toolbar (with the user's tags in its combo): the chosen tag is added to the ticked (else the
// focused) issues, or to all found issues when they are all selected
charisma.smartui.UserToolbarTagCombo = function (button, combo, tooltip, addTag) {
  new charisma.smartui.Tooltip(button, tooltip);
  button.on("click", function (e) {
    if (!combo.comboPopup && !e.target.closest(".combobox-popup")) {
      e.stopPropagation();
      Webr.component.ComboBox.open(combo);
    }
  });
  combo.addEventListener("comboChange", function (e) {
    var list = issues.issuesList;
    var ids = [];
    var acted = list.getActedOn();
    for (var i = 0; i < acted.length; i++) {
      ids.push(listedIssueId(acted[i]));
    }
    addTag(e.detail.id, e.detail.text, list.allFoundIssuesAreSelected, ids.join(","));
  }, false);
};

// ---- the sidebars of the issue list page: folders, tags, filters ----

// The folders of the sidebars (projects, saved searches, tags): the one the page shows is highlighted
charisma.smartui.WatchFolderHighlighter = (function () {
  var folders = {};
  var active = null;
  return {
    register: function (folderId, element) {
      folders[folderId] = element;
    },
    highlight: function (folderId) {
      active = folderId;
      charisma.smartui.WatchFolderHighlighter.highlightActive();
    },
    highlightActive: function () {
      for (var id in folders) {
        if (Object.prototype.hasOwnProperty.call(folders, id) && folders[id]) {
          folders[id].classList[id === active ? "add" : "remove"]("active");
        }
      }
    }
  };
})();

// The controls of the sidebars, of the folder dialogs and of the view settings dialog that call a method of their
// component (tc), by their name (cn): the section titles and "N more", the Filters title, the dialogs' Cancel, x,
// Create and Delete; a delete is confirmed first, with the button's text and the folder's name (p0): 'Delete saved
// search "name"?'
(function () {
  var methods = {
    watchFolderSideBarTitle: "toggle",
    showAll: "toggleShowAll",
    filtersSideBarTitleDiv: "toggle",
    closeEditWatchFolderDlg: "cancel",
    cancelWatchFolder: "cancel",
    deleteWatchFolder: "delete",
    closeCreateTagDlg: "cancel",
    cancelNewTag: "cancel",
    createNewTag: "save",
    closeViewSettingsDlg: "cancel"
  };
  document.addEventListener("click", function (e) {
    var control = e.target.closest("[cn][tc]");
    var cn = control ? control.getAttribute("cn") : "";
    var name = cn.substring(cn.lastIndexOf("-") + 1);
    if (!Object.prototype.hasOwnProperty.call(methods, name)) {
      return;
    }
    e.preventDefault();
    if (methods[name] === "delete" && !window.confirm(control.textContent.trim() + " \"" + control.getAttribute("p0") + "\"?")) {
      return;
    }
    Webr.Event.callMethod(control.getAttribute("tc") + ":methodCall_" + methods[name], {}, {preventDoubleSubmit: true});
  }, false);
})();

// The popup of the facet filters (FilterResults): hidden, as nothing shows it; its x hides it
charisma.smartui.Filter = {
  setFilterPopup: function (popup) {
    popup.hide();
    popup.querySelector(".filter-popup-close").onclick = function () {
      popup.hide();
    };
  }
};

// The header's combo of the user's pinned saved searches and tags (UserWatchFolders), bound to no control of its
// own: the arrow put before it opens it; its Load lists them, and the one chosen is posted with its change, whose
// answer goes to the folder
document.addEventListener("DOMContentLoaded", function () {
  var combo = document.querySelector(".yt-header__issues-combo");
  if (combo) {
    var toggle = document.createElement("a");
    toggle.className = "yt-header__issues-toggle";
    toggle.href = "javascript:void(0)";
    toggle.textContent = "\u25BC";
    toggle.addEventListener("click", function (e) {
      e.stopPropagation();
      Webr.component.ComboBox.open(document.querySelector(".yt-header__issues-combo"));
    }, false);
    combo.parentNode.parentNode.insertBefore(toggle, combo.parentNode);
  }
}, false);

// ---- the issue page: comments, attachments, links, visibility ----

// The comments of an issue (template Comments): its rows and the form of a new comment. A reply puts "@author " in the
// form; a long list (scrollable, in the issue list) is cut to a height until it is clicked.
charisma.smartui.CommentsList = function (options) {
  this.contentDiv = options.contentDiv;
};

charisma.smartui.CommentsList.prototype.reply = function (login) {
  var textarea = this.contentDiv.querySelector("textarea[cn$='-commentTextarea']");
  textarea.value += (textarea.value && !/\s$/.test(textarea.value) ? " " : "") + "@" + login + " ";
  textarea.focus();
  // the draft keeps the text and the preview shows it, as after typing
  textarea.dispatchEvent(new Event("change", {bubbles: true}));
};

// the draft's visibility was set to the replied comment's: its control is marked
charisma.smartui.CommentsList.prototype.highlightCommentDraftVisibility = function (comboId) {
  var combo = document.getElementById(comboId);
  if (combo && combo.previousElementSibling) {
    combo.previousElementSibling.classList.add("highlighted");
  }
};

charisma.smartui.CommentsList.toogleLongCommentAreaPresentation = function ($area, height) {
  $area.each(function () {
    var long = this.scrollHeight > height;
    this.style.maxHeight = long ? height + "px" : "";
    this.style.overflowY = long ? "auto" : "";
    this.longHeight = height;
  });
};

(function () {
  var lists = [];
  var clicked = null;
  document.addEventListener("click", function (e) {
    clicked = e.target;
  }, true);

  commonController.commentsLoaded = function (list) {
    lists = lists.filter(function (other) {
      return other.contentDiv !== list.contentDiv && document.contains(other.contentDiv);
    });
    lists.push(list);
  };

  // the list the user last clicked in (several are open in the issue list), else the last loaded
  commonController.getCommentList = function () {
    for (var i = lists.length - 1; i >= 0; i--) {
      if (clicked && lists[i].contentDiv.contains(clicked)) {
        return lists[i];
      }
    }
    return lists[lists.length - 1];
  };

  // a comment was re-rendered: while one is edited the cut lists are shown in full, else cut again
  commonController.commentsRefreshed = function (edit) {
    var areas = document.querySelectorAll(".comment-list");
    for (var i = 0; i < areas.length; i++) {
      var height = areas[i].longHeight;
      if (height) {
        charisma.smartui.CommentsList.toogleLongCommentAreaPresentation(jQuery(areas[i]), edit ? Infinity : height);
        areas[i].longHeight = height;
      }
    }
  };
})();

// $(element).scrollTo() of the templates: the window scrolls to the element
jQuery.fn.scrollTo = function () {
  if (this[0]) {
    this[0].scrollIntoView();
  }
  return this;
};

// The controls of the issue's parts whose handler is a method of their component (tc), by the last part of their cn
(function () {
  function call(path, method, params) {
    Webr.Event.callMethod(path + ":methodCall_" + method, params || {}, {preventDoubleSubmit: true});
  }

  function commentPath(el) {
    return el.closest(".comment-row").getAttribute("tc");
  }

  var clicks = {
    addComment: function (el, path) {
      var markdown = document.getElementById("id_" + path + "-markdownToggle");
      call(path, "save", {
        __param__text: document.getElementById("id_" + path + "-commentTextarea").value,
        __param__usesMarkdown: markdown && markdown.checked ? "true" : "false"
      });
    },
    reply: function (el, path) {
      call(path, "reply", {__param__repliedOnComment: el.getAttribute("p0")});
    },
    deleteComment: function (el) {
      call(commentPath(el), "delete");
    },
    permanentCommentDelete: function (el) {
      call(commentPath(el), "deletePermanently");
    },
    deleteAttachment: function (el, path) {
      call(path, "deleteAttachment");
    },
    // the Edit Attachment dialog
    deleteFile: function (el, path) {
      call(path, "remove");
    },
    cancelUpdFile: function (el, path) {
      call(path, "cancel");
    },
    closeUpdateAttachmentDlg: function (el, path) {
      call(path, "cancel");
    },
    // the paper clip: the popup of the issue's files, shown or hidden again
    previewAttachedFiles: function (el, path) {
      var popup = document.getElementById("id_" + path + "-attachedFilesPopup");
      if (popup && popup.style.display === "block") {
        popup.hide();
      } else {
        call(path, "showPopup");
      }
    },
    // the × of the popup that tells who sees the issue
    close: function (el) {
      var popup = el.closest(".permissionPopup");
      if (popup) {
        popup.hide();
      }
    }
  };

  document.addEventListener("click", function (e) {
    var el = e.target.closest("[cn][tc]");
    var name = el ? el.getAttribute("cn").substring(el.getAttribute("cn").lastIndexOf("-") + 1) : null;
    if (name && Object.prototype.hasOwnProperty.call(clicks, name)) {
      e.preventDefault();
      clicks[name](el, el.getAttribute("tc"));
    }
  }, false);

  // pointing at a linked issue shows its preview, which goes when the pointer leaves the link
  document.addEventListener("mouseover", function (e) {
    var link = e.target.closest(".links-panel a.link[cn$='-tl']");
    var popup = link ? document.getElementById("id_" + link.getAttribute("tc") + "-pu") : null;
    if (popup && popup.style.display !== "block") {
      call(link.getAttribute("tc"), "showPreview");
    }
  }, false);
  document.addEventListener("mouseout", function (e) {
    var item = e.target.closest(".links-panel li");
    var popup = item ? item.querySelector(".popupComponent") : null;
    if (popup && popup.hide && !item.contains(e.relatedTarget)) {
      popup.hide();
    }
  }, false);
})();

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

