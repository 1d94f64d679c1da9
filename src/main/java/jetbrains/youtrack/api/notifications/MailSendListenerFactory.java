package jetbrains.youtrack.api.notifications;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Bean "mailSendListenerFactory": listeners of mail sending whose callbacks run, on the sending thread, with the
 * beans of the caller's request or session and in a transaction.
 */
public interface MailSendListenerFactory {
  MessageSendListener createContainerAwareListener(_FunctionTypes._void_P1_E0<? super String[]> onSuccess, _FunctionTypes._void_P1_E0<? super Exception> onError);
}
