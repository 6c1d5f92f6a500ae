// Stand-in for the maker's ConnectionCheckServlet: answers a GET while the server runs, so that a
// caller (the upgrade service, before it takes over the web port) sees the server is up.
package com.adventnet.nms.servlets;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionCheckServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("text/plain");
    response.getWriter().println("running");
  }
}
