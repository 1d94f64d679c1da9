/*
 * Carries an issue Entity alongside a read-only transaction failure. It reuses only the wrapped
 * exception's message text, and the issue is exposed through getIssue.
 */
package jetbrains.charisma.errors;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.env.ReadonlyTransactionException;

public class IssueAwareReadonlyTransactionException extends ReadonlyTransactionException {

    private Entity issue;

    public IssueAwareReadonlyTransactionException(Entity issue, ReadonlyTransactionException e) {
        super(e.getMessage());
        this.issue = issue;
    }

    public Entity getIssue() {
        return issue;
    }
}
