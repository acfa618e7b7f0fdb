/*
 * Orders login sessions by their machine IP strings, using natural String ordering.
 */
package dalveza.esp.admin.command;

import dalveza.esp.dto.LoginSession;

import java.util.Comparator;

class LoginSessionMachineIPComparator<T> implements Comparator<LoginSession> {

    public int compare(LoginSession ls1, LoginSession ls2) {
        return ls1.getMachineIP().compareTo(ls2.getMachineIP());
    }
    
}
