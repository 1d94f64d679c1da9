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

// The controls of the parts whose handler is a method of their component (tc), by the last part of their cn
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
    // the paper clip: the popup of the files, shown or hidden again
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

