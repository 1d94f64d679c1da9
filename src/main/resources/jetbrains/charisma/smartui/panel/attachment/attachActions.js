// The attach actions of a page (template AttachActions): files picked by the user are uploaded to an issue, and to
// a comment or comment draft, at <upload url><issue id>/attachment/<comment id or "new">; then the caller's
// callback runs and the page's subscribers (the attachment panels, through ClipboardUtils) are told.
var ClipboardUtils = (function () {
  var instances = {};

  function Subscribers() {
    this.callbacks = [];
  }

  // a part re-rendered subscribes again: its earlier subscription (the same code) is replaced
  Subscribers.prototype.subscribe = function (callback) {
    this.callbacks = this.callbacks.filter(function (other) {
      return String(other) !== String(callback);
    });
    this.callbacks.push(callback);
  };

  // A pasted image in the elements (a comment's textarea) is uploaded to the issue of issueIdGetter (none while a
  // dialog is open) and to the comment of commentIdGetter, or else to the draft of the elements' comment form; the
  // callback gets each file's name
  Subscribers.prototype.subscribeSelector = function (elements, callback, issueIdGetter, commentIdGetter) {
    elements.on("paste", function (e) {
      var data = e.originalEvent.clipboardData;
      var images = [];
      for (var i = 0; data && i < data.files.length; i++) {
        if (data.files[i].type.indexOf("image/") === 0) {
          images.push(data.files[i]);
        }
      }
      var issueId = issueIdGetter();
      if (images.length === 0 || !issueId) {
        return;
      }
      e.preventDefault();
      var uploaded = function () {
        for (var j = 0; j < images.length; j++) {
          callback({name: images[j].name});
        }
      };
      var commentId = commentIdGetter();
      var form = this.closest("[issueid]");
      if (commentId || !form) {
        attachActionsController.upload(images, AttachActionsController.PASTE_IMAGE, uploaded, issueId, commentId);
      } else {
        charisma.smartui.AttachFileToComment.getInstance("#" + form.id).send(images, AttachActionsController.PASTE_IMAGE, uploaded);
      }
    });
  };

  Subscribers.prototype.publish = function (data) {
    for (var i = 0; i < this.callbacks.length; i++) {
      this.callbacks[i](data);
    }
  };

  return {
    getInstance: function (windowId) {
      var key = windowId || "";
      if (!instances[key]) {
        instances[key] = new Subscribers();
      }
      return instances[key];
    }
  };
})();

function AttachActionsController(uploadUrl, windowId, issueId) {
  this.uploadUrl = uploadUrl;
  this.windowId = windowId;
  this.issueId = issueId;
}

AttachActionsController.UPLOAD_FILE = "UPLOAD_FILE";
AttachActionsController.UPLOAD_FILE_SECURELY = "UPLOAD_FILE_SECURELY";
AttachActionsController.UPLOAD_FILE_SECURILY = AttachActionsController.UPLOAD_FILE_SECURELY;
AttachActionsController.TAKE_SCREENSHOT = "TAKE_SCREENSHOT";
AttachActionsController.PASTE_IMAGE = "PASTE_IMAGE";
AttachActionsController.PASTE_IMAGE_NO_PREVIEW = "PASTE_IMAGE_NO_PREVIEW";

// Lets the user pick the files, then uploads them
AttachActionsController.prototype.attach = function (actionType, callback, issueId, commentId) {
  var controller = this;
  this.pick(actionType, function (files) {
    controller.upload(files, actionType, callback, issueId, commentId);
  });
};

// The file chooser: a hidden file input of the page (the one of an earlier pick goes), clicked
AttachActionsController.prototype.pick = function (actionType, onPicked) {
  var old = document.querySelector("input.attach-actions-input");
  if (old) {
    old.parentNode.removeChild(old);
  }
  var input = document.createElement("input");
  input.type = "file";
  input.className = "attach-actions-input";
  input.style.display = "none";
  input.multiple = true;
  if (actionType !== AttachActionsController.UPLOAD_FILE && actionType !== AttachActionsController.UPLOAD_FILE_SECURELY) {
    input.accept = "image/*";
  }
  input.addEventListener("change", function () {
    input.parentNode.removeChild(input);
    onPicked(input.files);
  }, false);
  // the input is in the page while the user picks the files, where the browser (and a test) reaches it
  document.body.appendChild(input);
  input.click();
};

AttachActionsController.prototype.upload = function (files, actionType, callback, issueId, commentId) {
  if (!files || files.length === 0) {
    return;
  }
  var controller = this;
  var data = new FormData();
  for (var i = 0; i < files.length; i++) {
    data.append("file", files[i], files[i].name);
  }
  var url = this.uploadUrl + encodeURIComponent(issueId || this.issueId) + "/attachment/" + encodeURIComponent(commentId || "new") +
      (actionType === AttachActionsController.UPLOAD_FILE_SECURELY ? "?secure=true" : "");
  var request = new XMLHttpRequest();
  request.open("POST", url, true);
  request.onreadystatechange = function () {
    if (request.readyState === 4) {
      if (request.status === 200) {
        var ids = request.responseText.split("\n");
        if (callback) {
          callback(ids);
        }
        ClipboardUtils.getInstance(controller.windowId).publish(ids);
      } else {
        Webr.cmd.message("error", request.responseText || ("Upload failed: " + request.status), null, 5000);
      }
    }
  };
  request.send(data);
};

// The attach menu of a comment form (template AddComment, which makes its instance with the form's onUpload and
// draftGetter): the files go to the user's draft of the comment; without a draft yet they wait until the server,
// asked by draftGetter, has made one and answered doAttach(draft id); then the form shows them (onUpload).
var charisma = window.charisma || {};
charisma.smartui = charisma.smartui || {};
charisma.smartui.AttachFileToComment = (function () {
  var instances = {};

  function AttachFileToComment(wrapper) {
    this.wrapper = wrapper;
    this.onUpload = null;
    this.draftGetter = null;
    this.pending = null;
  }

  AttachFileToComment.prototype.pick = function (actionType) {
    var form = this;
    attachActionsController.pick(actionType, function (files) {
      form.send(files, actionType, form.onUpload);
    });
  };

  AttachFileToComment.prototype.send = function (files, actionType, callback) {
    var form = this;
    form.pending = function (draftId) {
      attachActionsController.upload(files, actionType, callback, form.wrapper.getAttribute("issueid"), draftId);
    };
    var draftId = form.wrapper.getAttribute("iid");
    if (draftId) {
      form.doAttach(draftId);
    } else if (form.draftGetter) {
      form.draftGetter();
    }
  };

  AttachFileToComment.prototype.doAttach = function (draftId) {
    this.wrapper.setAttribute("iid", draftId);
    if (this.pending) {
      var pending = this.pending;
      this.pending = null;
      pending(draftId);
    }
  };

  // the attach items of a comment form: taken before their own handlers (AddComment binds them to an upload without
  // a comment when the form has no draft yet), so that the files go to the form's draft
  document.addEventListener("click", function (e) {
    var item = e.target.closest ? e.target.closest("[cn][tc]") : null;
    var name = item ? item.getAttribute("cn").substring(item.getAttribute("cn").lastIndexOf("-") + 1) : null;
    var types = {uploadFile: "UPLOAD_FILE", uploadFileSecurely: "UPLOAD_FILE_SECURELY", attachImageAndEdit: "PASTE_IMAGE"};
    var wrapper = types[name] ? document.getElementById("id_" + item.getAttribute("tc") + "-commentTextareaWrpapper") : null;
    if (wrapper && window.attachActionsController) {
      e.preventDefault();
      e.stopPropagation();
      charisma.smartui.AttachFileToComment.getInstance("#" + wrapper.id).pick(AttachActionsController[types[name]]);
    }
  }, true);

  return {
    getInstance: function (selector, onUpload, draftGetter) {
      var wrapper = document.querySelector(selector);
      if (!instances[selector] || instances[selector].wrapper !== wrapper) {
        instances[selector] = new AttachFileToComment(wrapper);
      }
      if (onUpload) {
        instances[selector].onUpload = onUpload;
        instances[selector].draftGetter = draftGetter;
      }
      return instances[selector];
    }
  };
})();

// The attach buttons of the attachment panels and of the attach menu: the files go to the panel's issue (the
// page's issue elsewhere), and to the panel's comment when it has one (through its form when it is a draft).
document.addEventListener("click", function (e) {
  var button = e.target.closest ? e.target.closest(".yt-attach") : null;
  if (!button || !window.attachActionsController) {
    return;
  }
  e.preventDefault();
  var type = button.classList.contains("yt-attach_file-securely") ? AttachActionsController.UPLOAD_FILE_SECURELY :
      (button.classList.contains("yt-attach_clipboard") ? AttachActionsController.PASTE_IMAGE : AttachActionsController.UPLOAD_FILE);
  var commentId = button.getAttribute("iid");
  var commentForm = commentId ? document.querySelector("[iid='" + commentId + "'][issueid]") : null;
  var panel = button.closest(".attach-wrapper[p0]");
  if (commentForm) {
    charisma.smartui.AttachFileToComment.getInstance("#" + commentForm.id).pick(type);
  } else {
    attachActionsController.attach(type, null, panel ? panel.getAttribute("p0") : null, commentId);
  }
}, false);

// The name of an uploaded image written into a comment's text where the cursor is, as the markup shows an image
var AttachActionsUtils = {
  insertImageNameToTextarea: function (name, textarea, markdown) {
    var image = markdown ? "![](" + name + ")" : "!" + name + "!";
    var at = textarea.selectionStart;
    textarea.value = textarea.value.substring(0, at) + image + textarea.value.substring(at);
    textarea.dispatchEvent(new Event("change", {bubbles: true}));
  }
};
