/*
 * Ends the user's logged-in session on GET and sends the browser back to the application root as a
 * full URL built by Util.
 */
package nl.allemex.pt.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.UserRole;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(path = { "/logout", "/logout/" })
public class LogoutController {

	@Autowired private Util util;


	@RequestMapping(method = RequestMethod.GET)
	public String logout(HttpServletRequest request) {
		// getSession() creates a session if none exists, so the sessionType check below decides
		// whether anything is actually invalidated.
		HttpSession session = request.getSession();
		UserRole sessionType = (UserRole)session.getAttribute("sessionType");
		// Only a session carrying a sessionType role is invalidated; a session without one is kept
		// and the redirect still happens.
		if (sessionType != null) {
			session.invalidate();
		}
		
		return "redirect:" + util.buildFullUrl(request, "/");
	}
}
