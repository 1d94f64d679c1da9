// The attach actions of a page (template AttachActions): files picked by the user are uploaded to an issue, and to
// a comment or comment draft, at <upload url><issue id>/attachment/<comment id or "new">; then the caller's
// callback runs and the page's subscribers (the attachment panels, through ClipboardUtils) are told.
var ClipboardUtils = (function () {
  var instances = {};

  function Subscribers() {
    this.callbacks = [];
  }

  Subscribers.prototype.subscribe = function (callback) {
    this.callbacks.push(callback);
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

AttachActionsController.prototype.pick = function (actionType, onPicked) {
  var input = document.createElement("input");
  input.type = "file";
  input.multiple = true;
  if (actionType !== AttachActionsController.UPLOAD_FILE && actionType !== AttachActionsController.UPLOAD_FILE_SECURELY) {
    input.accept = "image/*";
  }
  // the input is in the page while the user picks the files, where the browser (and a test) reaches it
  input.style.display = "none";
  document.body.appendChild(input);
  input.addEventListener("change", function () {
    input.parentNode.removeChild(input);
    onPicked(input.files);
  }, false);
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
        if (!commentId) {
          ClipboardUtils.getInstance(controller.windowId).publish(ids);
        }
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
      form.pending = function (draftId) {
        attachActionsController.upload(files, actionType, form.onUpload, form.wrapper.getAttribute("issueid"), draftId);
      };
      var draftId = form.wrapper.getAttribute("iid");
      if (draftId) {
        form.doAttach(draftId);
      } else if (form.draftGetter) {
        form.draftGetter();
      }
    });
  };

  AttachFileToComment.prototype.doAttach = function (draftId) {
    this.wrapper.setAttribute("iid", draftId);
    if (this.pending) {
      var pending = this.pending;
      this.pending = null;
      pending(draftId);
    }
  };

  document.addEventListener("click", function (e) {
    var item = e.target.closest ? e.target.closest("[cn][tc]") : null;
    var name = item ? item.getAttribute("cn").substring(item.getAttribute("cn").lastIndexOf("-") + 1) : null;
    var types = {uploadFile: "UPLOAD_FILE", uploadFileSecurely: "UPLOAD_FILE_SECURELY", attachImageAndEdit: "PASTE_IMAGE"};
    var wrapper = types[name] ? document.getElementById("id_" + item.getAttribute("tc") + "-commentTextareaWrpapper") : null;
    if (wrapper && window.attachActionsController) {
      e.preventDefault();
      charisma.smartui.AttachFileToComment.getInstance("#" + wrapper.id).pick(AttachActionsController[types[name]]);
    }
  }, false);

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
