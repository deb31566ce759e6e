/*
 * Serves the web pages for browsing, searching, creating, cloning, editing, deleting and exporting
 * slide presentations. Each handler reads parameters and the session user through ParameterManager
 * and SessionManager, loads or saves data through the InsightFacade, and returns a ModelAndView
 * whose model keys the views read. Form posts go through the base class handleSubmit, which takes
 * the target object plus success and failure views and yields a model; its validation errors
 * decide whether anything is saved. Most access checks sit in two private loaders: one requires
 * the session user to own the presentation, the other only requires the facade to return it for
 * the session-stored password. Aspect ratio choices are built once after injection and shared by
 * the create form and its failure path.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.PowerpointPresentationExportView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.insight.web.validator.PresentationValidator;
import com.techempower.ReflectiveComparator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Presentation specific behaviors
 * 
 * 
 */
@Controller
public class PresentationController extends BaseController  {
  protected final Log logger = LogFactory.getLog(getClass());
  /**
   * PRESENTATION_VIEW is also used directly by the two search handlers, so changing
   * presentationView through its setter does not affect them.
   */
  private static final String PRESENTATION_VIEW = "presentationView";
  private static final String CREATE_PRESENTATION_VIEW = "createPresentationView";
  private static final String EDIT_PRESENTATION_VIEW = "editPresentationView";
  
  /**
   * The PowerPoint export is an injected view object, while the Keynote export below is a view
   * name left to Spring's view resolution; handleExportPresentation picks between the two.
   */
  @Autowired
  private PowerpointPresentationExportView powerpointPresentationExportView;
  private String keynotePresentationExportView = "keynotePresentationExportView";
  private String presentationPasswordRequiredView = "presentationPasswordRequiredView";
  private String actionTakeView = "actionTakeView";
  @Autowired
  private InsightFacade insight;

  /**
   * Static, so one value is shared by every instance; it is filled by the first export request
   * that needs it and reused by all later ones.
   */
  private static String lunaLibraryUrl;

  /**
   * Limit passed to the facade when fetching public presentations for the list and search pages,
   * and the cap on how many the search page keeps; 50 when the property is absent.
   */
  @Value("${presentation.presentationSampleSize:50}")
  private int presentationSampleSize;
  private String presentationView = PRESENTATION_VIEW;
  private String createPresentationView = CREATE_PRESENTATION_VIEW;
  private String editPresentationView = EDIT_PRESENTATION_VIEW;
  private String clonePresentationView = "clonePresentationView";
  private String openPresentationView = "openPresentationView";
  private String editPresentationSuccessView = "/servlet/presentations";
  private String submitCreatePresentationSuccess = "submitCreatePresentationSuccess";
  private String clonePresentationSuccessView = "/servlet/presentations";
  private String totalPresentationView = "totalPresentationView";

  /**
   * Raw map of aspect ratio key to value strings, filled by initializePresentationAspectRatios and
   * handed to the create view as "aspectRatios".
   */
  private Map mapPresentationAspectRatios;

  // default presentation aspect ratio as "width:height", for example 16:9
  @Value("${presentation.defaultPresentationAspectRatio:16\\:9}")
  private String defaultPresentationAspectRatio;

  /**
   * Each key property pairs with the value property of the same number; the empty defaults mean an
   * unset pair is skipped at startup.
   */
  @Value("${presentation.aspect.ratio.key.1:}")
  private String presentationAspectRatioKey1;
  @Value("${presentation.aspect.ratio.key.2:}")
  private String presentationAspectRatioKey2;
  @Value("${presentation.aspect.ratio.key.3:}")
  private String presentationAspectRatioKey3;
  @Value("${presentation.aspect.ratio.key.4:}")
  private String presentationAspectRatioKey4;
  @Value("${presentation.aspect.ratio.key.5:}")
  private String presentationAspectRatioKey5;

  @Value("${presentation.aspect.ratio.value.1:}")
  private String presentationAspectRatioValue1;
  @Value("${presentation.aspect.ratio.value.2:}")
  private String presentationAspectRatioValue2;
  @Value("${presentation.aspect.ratio.value.3:}")
  private String presentationAspectRatioValue3;
  @Value("${presentation.aspect.ratio.value.4:}")
  private String presentationAspectRatioValue4;
  @Value("${presentation.aspect.ratio.value.5:}")
  private String presentationAspectRatioValue5;

  
  /**
   * Registers the presentation validator and the field lists given to the base class for
   * Presentation and SearchCriteria forms. The owner, width and height of a new presentation are
   * set in code by the create handler rather than taken from these lists.
   */
  @Autowired
  public PresentationController(@Qualifier("presentationValidatorBean") PresentationValidator presentationValidatorBean)
  {
    this.setValidationList(new Validator[] {presentationValidatorBean});
    this.setAllowedFields(Presentation.class, "displayName", "description", "folderId", "password", "publiclyViewable");
    this.setAllowedFields(SearchCriteria.class, "searchText", "userSearchText", "includeLocked");
  }

  /**
   * Builds the aspect ratio choices from up to five key/value property pairs, in order 1 to 5. A
   * pair is added only when both parts are non-empty. A later pair with the same key replaces an
   * earlier one. A map given through setMapPresentationAspectRatios is kept and added to.
   */
  @PostConstruct
  private void initializePresentationAspectRatios()
  {
    if (mapPresentationAspectRatios == null)
    {
      mapPresentationAspectRatios = new HashMap();
    }

    if (StringUtils.isNotEmpty(presentationAspectRatioKey1) && StringUtils.isNotEmpty(presentationAspectRatioValue1))
    {
      mapPresentationAspectRatios.put(presentationAspectRatioKey1, presentationAspectRatioValue1);
    }
    if (StringUtils.isNotEmpty(presentationAspectRatioKey2) && StringUtils.isNotEmpty(presentationAspectRatioValue2))
    {
      mapPresentationAspectRatios.put(presentationAspectRatioKey2, presentationAspectRatioValue2);
    }
    if (StringUtils.isNotEmpty(presentationAspectRatioKey3) && StringUtils.isNotEmpty(presentationAspectRatioValue3))
    {
      mapPresentationAspectRatios.put(presentationAspectRatioKey3, presentationAspectRatioValue3);
    }
    if (StringUtils.isNotEmpty(presentationAspectRatioKey4) && StringUtils.isNotEmpty(presentationAspectRatioValue4))
    {
      mapPresentationAspectRatios.put(presentationAspectRatioKey4, presentationAspectRatioValue4);
    } 
    if (StringUtils.isNotEmpty(presentationAspectRatioKey5) && StringUtils.isNotEmpty(presentationAspectRatioValue5))
    {
      mapPresentationAspectRatios.put(presentationAspectRatioKey5, presentationAspectRatioValue5);
    }
  }
  

  public void setEditPresentationSuccessView(String editPresentationSuccessView)
  {
    this.editPresentationSuccessView = editPresentationSuccessView;
  }

  public void setEditPresentationView(String editPresentationView)
  {
    this.editPresentationView = editPresentationView;
  }

  public void setInsight(InsightFacade insight)
  {
    this.insight = insight;
  }

  /**
   * Sets presentationView, which only handlePresentations uses.
   */
  public void setPresentationsView(String view)
  {
    presentationView = view;
  }

  public void setCreatePresentationView(String createPresentationView)
  {
    this.createPresentationView = createPresentationView;
  }

  public void setPresentationSampleSize(int presentationSampleSize)
  {
    this.presentationSampleSize = presentationSampleSize;
  }

  
  public void setTotalPresentationView(String totalPresentationView)
  {
    this.totalPresentationView = totalPresentationView;
  }

  /**
   * If called before initialization, the configured pairs are added to this map; if called
   * afterwards, the given map replaces the built one and the configured pairs are not applied to
   * it.
   */
  public void setMapPresentationAspectRatios(Map mapPresentationAspectRatios)
  {
    this.mapPresentationAspectRatios = mapPresentationAspectRatios;
  }

  public void setDefaultPresentationAspectRatio(String defaultPresentationAspectRatio)
  {
    this.defaultPresentationAspectRatio = defaultPresentationAspectRatio;
  }

  /**
   * Get, return the presentation list for the webapp
   * 
   * @param request
   * @param response
   * @return
   * @throws ServletException
   * @throws DataAccessException
   * @throws SQLException
   */
  @RequestMapping ("/presentations")
  public ModelAndView handlePresentations(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, DataAccessException, SQLException
  {
    return constructPresentations(request, response, presentationView);
  }

  /**
   * Builds the list page. Public presentations, the user-name map and the total count are loaded
   * for every visitor; the user's own presentations and folders are added only when a session user
   * exists and are null in the model otherwise.
   */
  private ModelAndView constructPresentations(HttpServletRequest request,
      HttpServletResponse response, String view) throws ServletException, DataAccessException,
      SQLException
  {
    Collection<Presentation> userPresentations = null;
    Map<Integer, String> users = insight.getAllUsers();
    // This sample is not filtered on isPubliclyViewable here, unlike the search page, which
    // filters its sample again.
    List<Presentation> publicPresentations = insight.getPublicPresentations(presentationSampleSize);

    // Sorts in place by display name, so the list returned by the facade must be modifiable.
    Collections.sort(publicPresentations, new ReflectiveComparator("getDisplayName", 2));

    List<Folder> myFolders = null;

    int totalSize = insight.getTotalPresentation();

    User user = SessionManager.getUser(request);
    if (user != null)
    {
      userPresentations = insight.getPresentations(user);
      myFolders = user.getFolders();
    }

    ModelAndView mv = new ModelAndView(view);
    mv.addObject("usersList", users);
    mv.addObject("publicPresentations", publicPresentations);
    // This count is the size of the sample just fetched, while totalPresentationCount is the
    // facade's overall total.
    mv.addObject("publicPresentationsCount", publicPresentations.size());
    mv.addObject("totalPresentationCount", totalSize);
    mv.addObject("userPresentations", userPresentations);
    mv.addObject("myFolders", myFolders);

    return mv;
  }

  /**
   * Get, return the presentation for creation page
   * 
   * @param request
   * @param response
   * @return
   */
  @RequestMapping("/user/presentations/create")
  public ModelAndView handleCreatePresentation(HttpServletRequest request,
      HttpServletResponse response) throws SQLException
  {
    // The folder list fills the folder choice; the aspect ratio map and default are the same
    // values the create submit handler falls back on.
    Collection<Folder> folders = SessionManager.getUser(request).getFolders();

    ModelAndView mv = new ModelAndView(createPresentationView);
    mv.addObject("myFolders", folders);
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    mv.addObject("aspectRatios", mapPresentationAspectRatios);
    mv.addObject("defaultAspectRatio", defaultPresentationAspectRatio);

    return mv;
  }

  /**
   * Called from Presentation View when attempting to clone a presentation.
   * 
   * @param request
   * @param response
   * @return
   */
  @RequestMapping("/user/presentations/clone/**")
  public ModelAndView handleClonePresentation(HttpServletRequest request,
      HttpServletResponse response)
  {
    // Ensure user has permission to access id
    Presentation pres = getPresentationForViewing(request);

    Collection<Folder> folders = SessionManager.getUser(request).getFolders();

    // The form is prefilled from the source presentation, which getPresentationForViewing has
    // already checked. The clonePresentation flag goes to the view, and the create submit handler
    // routes to handleClonePresentationSubmit when a request parameter of that name is present.
    ModelAndView mv = new ModelAndView(clonePresentationView);
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    mv.addObject("formBackingObject", pres);
    mv.addObject("myFolders", folders);
    mv.addObject("clonePresentation", true);
    return mv;
  }

  /**
   * Called from Clone Presentation View when to go through with clone and save action.
   * 
   * @param request
   * @param response
   * @return ModelAndView
   */
  public ModelAndView handleClonePresentationSubmit(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
  {
    // Has no mapping of its own and is reached through handleSubmit(request, response). The form
    // binds into a blank Presentation that supplies only the new name, description, folder,
    // password and public flag; everything else is copied from the source named by the
    // presentationId parameter. Success redirects to clonePresentationSuccessView relative to the
    // context; failure redisplays clonePresentationView.
    RedirectView submitClonePresentationSuccessView = new RedirectView(clonePresentationSuccessView, true);
    String submitClonePresentationFailureView = clonePresentationView;
    User user = SessionManager.getUser(request);
    Presentation sourcePresentation = new Presentation();

    ModelAndView mv = handleSubmit(sourcePresentation, request,
        submitClonePresentationSuccessView,
        submitClonePresentationFailureView);
    // Folders are added whatever the outcome, so a redisplayed form still has them.
    mv.addObject("myFolders", user.getFolders());

    // validate errors at least on main properties
    if (CollectionUtils.isNotEmpty(getValidationErrors(mv)))
    {
      mv.addObject("clonePresentation", true);
      log.info("clone of presentation " + sourcePresentation.getId() + " failed.");
      // On failure the form is refilled from the presentation whose id sourcePresentation holds,
      // through the same viewing check.
      mv.addObject("formBackingObject", getPresentationForViewing(request, sourcePresentation.getId()));
      return mv;
    }

    // The source is read with the id parameter (default -1) and the password stored in the session
    // for that id, the same inputs getPresentationForViewing uses.
    int sourcePresenationId = ParameterManager.getPresentationId(request, -1);
    Presentation p = insight.getPresentation(user, sourcePresenationId,
        SessionManager.getStoredPresentationPassword(request, sourcePresenationId));

    // BeanUtils.cloneBean makes a new bean and copies its readable properties, so the clone starts
    // as a shallow copy of the source; the id is reset to -1, then the owner and the five form
    // fields are overwritten.
    Presentation presentationClone = (Presentation) org.apache.commons.beanutils.BeanUtils.cloneBean(p);
    presentationClone.setId(-1);
    presentationClone.setUserId(user.getId());
    presentationClone.setDisplayName(sourcePresentation.getDisplayName());
    presentationClone.setDescription(sourcePresentation.getDescription());
    presentationClone.setFolderId(sourcePresentation.getFolderId());
    presentationClone.setPassword(sourcePresentation.getPassword());
    presentationClone.setPubliclyViewable(sourcePresentation.isPubliclyViewable());

    // The slide copies below read presentationClone.getId() after this call, so the save has to
    // come first for them to point at the new presentation.
    insight.savePresentation(presentationClone);
    // get slides
    List<Slide> sourceSlides = insight.getSlides(user, p, false);
    Slide slideClone = null;
    SlideImage imageClone = null;

    // create slides
    for (Slide slide : sourceSlides)
    {
      // Each slide is copied the same way: id reset to -1, linked to the new presentation, and
      // saved so that slideClone.getId() is available for its images.
      slideClone = (Slide) org.apache.commons.beanutils.BeanUtils.cloneBean(slide);
      slideClone.setId(-1);
      slideClone.setPresentationId(presentationClone.getId());
      insight.saveSlide(slideClone);

      // create images
      List<SlideMedia> sourceImages = slide.getSlideImages();
      // Images are copied into slideClone with the new slide id and id -1, then stored with one
      // saveSlideImages call per slide. Example: a source of 3 slides with 2 images each gives 3
      // saveSlide and 3 saveSlideImages calls covering 6 image copies.
      for (SlideMedia image : sourceImages)
      {
        imageClone = (SlideImage) org.apache.commons.beanutils.BeanUtils.cloneBean(image);
        imageClone.setSlideId(slideClone.getId());
        imageClone.setId(-1);
        slideClone.add(imageClone);
      }
      insight.saveSlideImages(slideClone);
    }

    // Returns the model handleSubmit produced for the valid form.
    return mv;
  }

  /**
   * Called from Presentation View when attempting to edit a presentation.
   * 
   * @param request
   * @param response
   * @return
   */
  @RequestMapping("/user/presentations/properties/**")
  public ModelAndView handleEditPresentation(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // One URL serves both the form and its post: a form submit goes to the submit handler;
    // otherwise the ownership check in getPresentationForEditing runs before the form is shown.
    if (ParameterManager.isFormSubmit(request))
    {
      return handleEditPresentationSubmit(request, response);
    }
    ModelAndView mv = new ModelAndView(editPresentationView);
    Presentation pres = getPresentationForEditing(request);
    mv.addObject("formBackingObject", pres);
    mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    return mv;
  }

  /**
   * Called from Edit Presentation View when attempting to go through with changes and save action.
   * 
   * @param request
   * @param response
   * @return ModelAndView
   */
  @RequestMapping("/user/presentations/properties/submit/**")
  public ModelAndView handleEditPresentationSubmit(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
  {
    // The presentation is loaded through the ownership check, then handleSubmit gets it together
    // with a BeanUtils copy of it. When validation passes, what is saved is pres itself, not the
    // copy.
    RedirectView submitEditPresentationSuccessView = new RedirectView(editPresentationSuccessView, true);
    String submitEditPresentationFailureView = editPresentationView;

    ModelAndView mv = null;
    Presentation pres = getPresentationForEditing(request);
    mv = handleSubmit(pres, BeanUtils.cloneBean(pres), request,
        submitEditPresentationSuccessView,
        submitEditPresentationFailureView);
    if (CollectionUtils.isEmpty(getValidationErrors(mv)))
    {
      insight.savePresentation(pres);
      mv.addObject("formBackingObject", pres);
    }
    else
    {
      // Folders are added only when errors exist, for the redisplayed edit form.
      mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
    }
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    return mv;
  }

  /**
   * 
   * @param request
   * @param response
   * @return ModelAndView
   * @throws ServletException
   * @throws DataAccessException
   * @throws SQLException
   */
  @RequestMapping("/user/presentations/delete/submit/**")
  public ModelAndView handleDeletePresentationSubmit(
      HttpServletRequest request, HttpServletResponse response)
      throws DataAccessException, ServletException, SQLException
  {
    // Deleting uses the same ownership check as editing; the redirect is a fixed path and does not
    // use editPresentationSuccessView.
    Presentation pres = getPresentationForEditing(request);
    insight.deletePresentation(pres);
    log.info(" deleted group ");
    return new ModelAndView(new NewRedirectView("/luna/servlet/presentations"));
  }

  /**
   * Loads by the presentationId parameter (default -1) with the password taken from the request,
   * not from the session. No session user, no presentation returned, or a different owner each
   * raise AuthenticationFailureException, so callers can use the result without further checks.
   * The facade is called before the user null check, so it may receive a null user.
   */
  private Presentation getPresentationForEditing(HttpServletRequest request) throws AuthenticationFailureException
  {
    User user = SessionManager.getUser(request);
    
    Presentation pres = insight.getPresentation(user, ParameterManager.getPresentationId(request, -1), 
                                                ParameterManager.getPresentationPassword(request));    
    if (user == null || pres == null || pres.getUserId() != user.getId())
    {
      throw new AuthenticationFailureException(
          "Error: access is denied to edit this presentation.");
    }
    else
    {
      return pres;
    }
  }
  
  /**
   * Reads the presentation id from the request, defaulting to -1.
   */
  private Presentation getPresentationForViewing(HttpServletRequest request) throws AuthenticationFailureException
  {
    return getPresentationForViewing(request, ParameterManager.getPresentationId(request, -1));  
  }
  
  /**
   * The password comes from the session store for pid, and the only condition is a non-null result
   * from the facade; ownership is not required.
   */
  private Presentation getPresentationForViewing(HttpServletRequest request, int pid) throws AuthenticationFailureException
  {
    User user = SessionManager.getUser(request);
    String password = SessionManager.getStoredPresentationPassword(request,pid);
    
    Presentation pres = insight.getPresentation(user, pid, password);    
    if (pres == null)
    {
      throw new AuthenticationFailureException(
          "Error: access is denied to view this presentation.");
    }
    else
    {
      return pres;
    }
  }

  @RequestMapping("/user/presentations/open")
  public ModelAndView handleOpenPresentation(HttpServletRequest request,
      HttpServletResponse response)
  {
    ModelAndView mv = new ModelAndView(openPresentationView);
    // The presentations list URL, built from the session domain and contexts, is passed to
    // getReturnUrl as its default.
    String defaultUrl = InsightWebUtils.constructPresentationsUrl(SessionManager.getDomain(request), SessionManager.getApplicationContext(request),
        WebMessageManager.getApplicationContext(request));
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request, defaultUrl));
    return mv;
  }

  /**
   * Called from Create Presentation View when to go through with creation and save action.
   * 
   * @param request
   * @param response
   * @return ModelAndView
   */
  @RequestMapping("/user/presentations/create/submit")
  public ModelAndView handleSubmit(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // Clone posts share this URL; the mere presence of a clonePresentation parameter, with any
    // value, sends them to handleClonePresentationSubmit.
    if (request.getParameter("clonePresentation") != null)
      return handleClonePresentationSubmit(request, response);
    Presentation p = new Presentation();
    // The success target is the open-presentation page with the incoming returnUrl appended as a
    // parameter, then forced to http by UrlUtils; unlike the clone and edit redirects it is not
    // context-relative.
    String successUrl = InsightWebUtils.constrcutOpenPresentationUrl(SessionManager.getDomain(request), SessionManager.getApplicationContext(request),
        WebMessageManager.getApplicationContext(request));
    successUrl = UrlUtils.appendParameter(successUrl, "returnUrl",
        ParameterManager.getReturnUrl(request));
    successUrl = UrlUtils.forceHttp(successUrl);
    RedirectView submitCreatePresentationSuccessView = new RedirectView(successUrl);
    // The failure view is a literal name rather than the createPresentationView field, so that
    // field's setter does not change it.
    String submitCreatePresentationFailureView = "createPresentationView";

    ModelAndView mv = null;

    // A null or empty parameter falls back to the configured default. "16:9" gives width 16 and
    // height 9; "16:9:1" ignores the third part; "16" has no colon and leaves width and height
    // unset; NumberUtils.toInt turns a non-numeric part into 0, so "a:9" gives width 0 and height
    // 9.
    String aspectRatio = ParameterManager.getAspectRatio(request);
    if (StringUtils.isEmpty(aspectRatio))
    {
      aspectRatio = defaultPresentationAspectRatio;
    }
    String[] split = aspectRatio.split(":");
    if (split.length > 1)
    {
      p.setWidth(NumberUtils.toInt(split[0]));
      p.setHeight(NumberUtils.toInt(split[1]));
    }

    mv = handleSubmit(p, request,
        submitCreatePresentationSuccessView,
        submitCreatePresentationFailureView);

    if (CollectionUtils.isEmpty(getValidationErrors(mv)))
    {
      // The owner is set from the authenticated entity only after validation passes; the first
      // slide below reads p.getId() after this save, so the order matters.
      p.setUserId(SessionManager.getAuthenticatedEntity(request).getId());
      insight.savePresentation(p);

      Slide newEmptySlide = new Slide();
      newEmptySlide.setPresentationId(p.getId());
      // Every new presentation starts with one slide whose description is the localized
      // first-slide message.
      newEmptySlide.setDescription(WebMessageManager.getMessage(MessageManager.MessageKeys.PRESENTATION_FIRST_SLIDE_DISPLAY_NAME, request));

      insight.saveSlide(newEmptySlide);
      // Only a successful create stores the presentation in the session for the workspace.
      SessionManager.setPresentationToAddToWorkspace(request, p);
    }
    else
    {
      // The failure view gets the same aspect ratio choices that handleCreatePresentation gave the
      // form.
      mv.addObject("aspectRatios", mapPresentationAspectRatios);
      mv.addObject("defaultAspectRatio", defaultPresentationAspectRatio);
    }
    return mv;
  }

  @RequestMapping("/presentations/export/**")
  public ModelAndView handleExportPresentation(HttpServletRequest request,
      HttpServletResponse response)
  {
    // Any format other than exactly "keynote", including no format, selects the PowerPoint view.
    String exportFormat = ParameterManager.getFormat(request);
    ModelAndView mv;
    if (exportFormat != null && exportFormat.equals("keynote"))
    {
      mv = new ModelAndView(keynotePresentationExportView);
    }
    else
    {
      mv = new ModelAndView(powerpointPresentationExportView);
    }

    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

    // When the credentials do not allow export, the chosen view is returned without a presentation
    // in the model, as it is below when the presentation is not found.
    if (!authenticable.getCredentials().isExportAllowed())
    {
      return mv;
    }

    int presId = ParameterManager.getPresentationId(request, -1);
    String password = SessionManager.getStoredPresentationPassword(request,presId);                                   
    Presentation p = insight.getPresentation(authenticable, presId, password);
    if (p == null)
    {
      return mv;
    }
    mv.addObject("presentation", p);
    mv.addObject("displayName", p.getDisplayName());

    // Computed from the first request that gets this far and kept in the static field for all
    // later exports, whatever request they come from.
    if (lunaLibraryUrl == null)
    {
      lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    }
    // Slides are loaded with the true flag and the library URL, unlike the clone, which passes
    // false.
    mv.addObject("slideList", insight.getSlides(authenticable, p, true, lunaLibraryUrl));
    return mv;
  }

  @RequestMapping("/presentations/search")
  public ModelAndView handleSearchPresentations(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    
    // Two independent searches share this page: the public one uses searchText, userSearchText and
    // includeLocked, and the user's own uses mySearchText and myIncludeLocked. Each includeLocked
    // flag is true when its parameter is present at all, even with an empty value.
    String mySearchText = request.getParameter("mySearchText");
    String myIncludeLocked = request.getParameter("myIncludeLocked");

    String searchText = request.getParameter("searchText");
    String userSearchText = request.getParameter("userSearchText");
    String includeLocked = request.getParameter("includeLocked");

    SearchCriteria presSearchCriteria = new SearchCriteria();
    SearchCriteria myPresSearchCriteria = new SearchCriteria();

    presSearchCriteria.setSearchText(searchText);
    presSearchCriteria.setUserSearchText(userSearchText);
    boolean publicIncludeLocked = (includeLocked != null) ? true : false;
    presSearchCriteria.setIncludeLocked(publicIncludeLocked);
    // publicSearch is true when either public text has non-whitespace content; searchText "  "
    // with an empty userSearchText gives false.
    boolean pubSearch = (!StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText)) ? true
        : false;

    // Both criteria objects go to handleSubmit with PRESENTATION_VIEW for both outcomes; the
    // own-search includeLocked and searchText are set after the call, so they overwrite whatever
    // it put there.
    ModelAndView mv = handleSubmit(presSearchCriteria, myPresSearchCriteria, request, PRESENTATION_VIEW, PRESENTATION_VIEW);
    boolean myIncludeLockedFlag = (myIncludeLocked != null) ? true : false;
    myPresSearchCriteria.setIncludeLocked(myIncludeLockedFlag);
    myPresSearchCriteria.setSearchText(mySearchText);

    mv.addObject("publicSearch", pubSearch);

    List<Presentation> publicPresentations = null;
    List<Presentation> myPresentations = null;
    List<Folder> myFolders = null;

    if (!StringUtils.isBlank(mySearchText))
    {
      User user = SessionManager.getUser(request);
      if (user != null)
      {
        // The own search is narrowed by setting the user search text to the session user's
        // username; without a session user myPresentations stays null, but mySearch is still set.
        myPresSearchCriteria.setUserSearchText(user.getUsername());
        myPresentations = insight.getPresentations(myPresSearchCriteria, user);
      }
      mv.addObject("mySearch", true);
      if (user != null)
        myFolders = user.getFolders();
    }
    else
    {
      User user = SessionManager.getUser(request);
      if (user != null)
      {
        // Without own-search text, the user's full list is shown, as on the main list page.
        myPresentations = insight.getPresentations(user);
        myFolders = user.getFolders();
      }
    }

    if (StringUtils.isBlank(searchText) && StringUtils.isBlank(userSearchText))
    {
      // With no public text, a sample is fetched and filtered to publicly viewable entries,
      // stopping once presentationSampleSize have been kept. Example: size 50, 50 returned, 3 not
      // viewable, so 47 are kept. Only this branch sorts by display name; search results keep the
      // facade's order.
      List<Presentation> allPresentations = insight.getPublicPresentations(presentationSampleSize);
      publicPresentations = new ArrayList<Presentation>();

      for (Presentation presentation : allPresentations)
      {
        if (presentation.isPubliclyViewable())
        {
          publicPresentations.add(presentation);
        }
        if (publicPresentations.size() == presentationSampleSize)
        {
          break;
        }
      }
      Collections.sort(publicPresentations, new ReflectiveComparator("getDisplayName", 2));

    }
    else
    {
      // The public search passes a null user to the facade.
      publicPresentations = insight.getPresentations(presSearchCriteria, null);
    }

    int totalPresCount = insight.getTotalPresentation();

    mv.addObject("formBackingObject", presSearchCriteria);
    mv.addObject("myFormBackingObject", myPresSearchCriteria);
    mv.addObject("publicPresentationsCount", publicPresentations.size());
    mv.addObject("publicPresentations", publicPresentations);
    mv.addObject("userPresentations", myPresentations);
    mv.addObject("myFolders", myFolders);
    mv.addObject("totalPresentationCount",totalPresCount);

    return mv;
  }
  /**
   * show presentations List
   * 
   * @param request
   * @param response
   */
  @RequestMapping("/presentations/all")
  public ModelAndView handleTotalPresentations(HttpServletRequest request,
       HttpServletResponse response)throws Exception
  {
    // Lists publicly viewable presentations, either all of them or the results of a search. The
    // search runs only when the search parameter is non-blank and at least one text is non-blank;
    // otherwise every presentation is loaded and formBackingObject becomes null.
    String searchText = request.getParameter("searchText");
    String userSearchText = request.getParameter("userSearchText");
    String includeLocked = request.getParameter("includeLocked");
    String search = request.getParameter("search");
    String reset = request.getParameter("reset");
    boolean pubSearch = false;
    SearchCriteria searchCriteria = new SearchCriteria();
    List<Presentation> allPresentations = new ArrayList<Presentation>();
    ArrayList<Presentation> presentations = new ArrayList<Presentation>();   
    searchCriteria.setSearchText(searchText);        
    searchCriteria.setUserSearchText(userSearchText);
    boolean publicIncludeLocked = (includeLocked != null ) ? true : false;
    searchCriteria.setIncludeLocked(publicIncludeLocked);
    // && binds tighter than ||, so reset only affects the user text: searchText "x" with reset "1"
    // gives true, userSearchText "bob" with reset "1" gives false, and userSearchText "bob"
    // without reset gives true.
    pubSearch = (!StringUtils.isBlank(searchText) || 
        (!StringUtils.isBlank(userSearchText)) && StringUtils.isBlank(reset)) ? true : false;
    // The returned model is discarded; the page's own model is built below with
    // totalPresentationView.
    handleSubmit(searchCriteria, request, PRESENTATION_VIEW, PRESENTATION_VIEW);    
    if (StringUtils.isNotBlank(search) && (!StringUtils.isBlank(searchText) || 
      !StringUtils.isBlank(userSearchText)))
    {
       allPresentations = insight.getPresentations(searchCriteria, null);
    }    
    else
    {
      allPresentations = insight.getAllPresentations();      
      searchCriteria = null;
    }    
    // Both branches keep only publicly viewable entries, which are then sorted by display name.
    for (Presentation presentation : allPresentations)
    {
      if (presentation.isPubliclyViewable())
      {
        presentations.add(presentation);
      }
      
    }      
    Collections.sort(presentations, new ReflectiveComparator("getDisplayName", 2));
    ModelAndView mv = new ModelAndView(totalPresentationView);
    mv.addObject("presentations", presentations);
    mv.addObject("publicSearch", pubSearch);
    mv.addObject("formBackingObject", searchCriteria);
    return mv;
  }
  
  
  
  /**
   * Called when a Presentation is Locked
   * 
   * @param request
   * @param response
   * @return
   */
  @RequestMapping("/presentation/passwordRequest")
  public ModelAndView handlePresentationPasswordRequest(HttpServletRequest request, HttpServletResponse response)
  {
    // Returns the password-required view with an empty model.
    return new ModelAndView(presentationPasswordRequiredView);
  }
  
  public void setActionTakeView(String actionTakeView)
  {
    this.actionTakeView = actionTakeView;
  }

  public void setClonePresentationView(String clonePresentationView)
  {
    this.clonePresentationView = clonePresentationView;
  }

  public void setClonePresentationSuccessView(String clonePresentationSuccessView)
  {
    this.clonePresentationSuccessView = clonePresentationSuccessView;
  }

  public void setPresentationPasswordRequiredView(String presentationPasswordRequiredView)
  {
    this.presentationPasswordRequiredView = presentationPasswordRequiredView;
  }
  
}
