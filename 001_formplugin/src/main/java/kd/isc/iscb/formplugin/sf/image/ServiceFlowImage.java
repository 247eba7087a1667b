/*
 * Renders a service flow diagram to a BufferedImage with Java2D and returns it with a .png file
 * name. The diagram comes from the flow record's define JSON, or the start-mode default when that
 * is empty; with no record it comes from the params map. Per-node acts and per-link trans states
 * are always read from params. The main diagram, plus every nested node block found recursively in
 * the full variant, becomes a Part. All Parts are laid out first to size the canvas, then painted
 * top to bottom, each shifted down by the heights above it.
 */
package kd.isc.iscb.formplugin.sf.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

/**
 * 流程图的图片（Java2D 绘制为 PNG）：节点为方框（开始、结束节点为圆角），连线为带箭头的折线，标题与条件写在旁边。
 * 设计时画流程定义的流程图；监控时（参数有 diagram、acts、trans）按节点的执行状态着色：
 * 完成为绿色，失败为红色，执行中为蓝色，忽略为灰色，走过的连线加粗为绿色。
 * getImage 只画流程本身，getFullImage 还在下方依次画出各循环块里的节点
 */
public class ServiceFlowImage {
	private static final int MARGIN = 30;
	private static final int DEFAULT_W = 100;
	private static final int DEFAULT_H = 40;
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final Font TITLE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 13);

	public Pair<String, BufferedImage> getImage(Map<String, Object> params, DynamicObject flow) {
		return draw(params, flow, false);
	}

	public Pair<String, BufferedImage> getFullImage(Map<String, Object> params, DynamicObject flow) {
		return draw(params, flow, true);
	}

	@SuppressWarnings("unchecked")
	private Pair<String, BufferedImage> draw(Map<String, Object> params, DynamicObject flow, boolean full) {
		Map<String, Object> diagram;
		String name;
		// A flow record takes precedence over params for both the diagram and the name.
		if (flow != null) {
			String define = D.s(flow.get("define_json_tag"));
			if (define == null || define.trim().isEmpty()) {
				String mode = D.s(flow.get("init_mode"));
				// An empty or missing init_mode falls back to MANUAL; an unknown mode makes
				// Type.valueOf throw IllegalArgumentException.
				define = FlowStarter.Type.valueOf(mode == null || mode.isEmpty() ? FlowStarter.Type.MANUAL.name() : mode).defaultDiagram();
			}
			diagram = (Map<String, Object>) Json.toObject(define);
			name = flow.getString("number");
		} else {
			diagram = (Map<String, Object>) params.get("diagram");
			name = D.s(params.get("number"));
			// Monitoring images append the instance id, so number FL01 with id 42 gives
			// FL01_42.png.
			if (params.get("proc_inst_id") != null) {
				name = name + '_' + params.get("proc_inst_id");
			}
		}
		List<Part> parts = new ArrayList<Part>();
		parts.add(new Part(null, diagram, map(params.get("acts")), map(params.get("trans"))));
		if (full) {
			collectBlocks(parts, diagram, params, "");
		}
		// The canvas is as wide as the widest part and as tall as all parts stacked, with a
		// minimum of 200 by 100 pixels.
		int width = 0;
		int height = 0;
		for (Part p : parts) {
			p.layout();
			width = Math.max(width, p.bounds.width);
			height += p.bounds.height;
		}
		BufferedImage image = new BufferedImage(Math.max(width, 200), Math.max(height, 100), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// TYPE_INT_RGB has no alpha channel, so the background is filled white before anything is
		// painted.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		int top = 0;
		for (Part p : parts) {
			p.paint(g, top);
			top += p.bounds.height;
		}
		g.dispose();
		return new Pair<String, BufferedImage>((name == null ? "service_flow" : name) + ".png", image);
	}

	/** 循环块里的子图，状态取 acts.块id（嵌套的块为 acts.内层块id.外层块id） */
	@SuppressWarnings("unchecked")
	private void collectBlocks(List<Part> parts, Map<String, Object> diagram, Map<String, Object> params, String suffix) {
		// A node counts as a block when its own nodes value is a map. Keys grow by placing each
		// deeper id in front, so block 7 inside block 3 reads acts.7.3 and trans.7.3; the
		// recursion then visits blocks inside that block.
		for (Object o : values(diagram.get("nodes"))) {
			Map<String, Object> node = (Map<String, Object>) o;
			if (node.get("nodes") instanceof Map) {
				String key = "." + node.get("id") + suffix;
				parts.add(new Part(D.s(node.get("title")), node, map(params.get("acts" + key)), map(params.get("trans" + key))));
				collectBlocks(parts, node, params, key);
			}
		}
	}

	/**
	 * Non-map input, including null, becomes an empty map, so missing states leave nodes and links
	 * uncoloured rather than failing.
	 */
	private static Map<?, ?> map(Object o) {
		return o instanceof Map ? (Map<?, ?>) o : Collections.emptyMap();
	}

	private static java.util.Collection<?> values(Object o) {
		return o instanceof Map ? ((Map<?, ?>) o).values() : Collections.emptyList();
	}

	/** 一张子图：节点、连线与状态 */
	private static class Part {
		final String title;
		final Map<String, Object> diagram;
		final Map<?, ?> acts;
		final Map<?, ?> trans;
		/**
		 * bounds holds the part's size once layout has run; boxes maps each node id string to its
		 * box in diagram coordinates, before the offsets are applied.
		 */
		final Rectangle bounds = new Rectangle();
		final java.util.LinkedHashMap<Object, Rectangle> boxes = new java.util.LinkedHashMap<Object, Rectangle>();
		/**
		 * Translation that moves the content's top-left corner to the margin, below the title
		 * strip when there is one.
		 */
		int offsetX;
		int offsetY;

		Part(String title, Map<String, Object> diagram, Map<?, ?> acts, Map<?, ?> trans) {
			this.title = title;
			this.diagram = diagram;
			this.acts = acts;
			this.trans = trans;
		}

		void layout() {
			int i = 0;
			Rectangle all = null;
			for (Object o : values(diagram.get("nodes"))) {
				Map<?, ?> node = (Map<?, ?>) o;
				int w = num(node.get("w"), DEFAULT_W);
				int h = num(node.get("h"), DEFAULT_H);
				// Missing coordinates fall back to a row at y 60 spaced 160 apart by node order,
				// so the third node without an x gets x 360.
				int x = num(node.get("x"), 40 + i * 160);
				int y = num(node.get("y"), 60);
				Rectangle r = new Rectangle(x, y, w, h);
				boxes.put(D.s(node.get("id")), r);
				// Rectangle.union returns a new rectangle rather than changing this one, so the
				// result is reassigned.
				all = all == null ? new Rectangle(r) : all.union(r);
				i++;
			}
			for (Object o : values(diagram.get("links"))) {
				for (Point2D p : path((Map<?, ?>) o)) {
					// Link bend points widen the bounds only when at least one node exists; with
					// no nodes the 100 by 40 default below is used.
					if (all != null) {
						all.add(p);
					}
				}
			}
			if (all == null) {
				all = new Rectangle(0, 0, 100, 40);
			}
			int head = title == null ? 0 : 30;
			// For example, content starting at x 200 gives offsetX -170, which puts its left edge
			// at 30; a titled part is pushed a further 30 down.
			offsetX = MARGIN - all.x;
			offsetY = MARGIN + head - all.y;
			bounds.setBounds(0, 0, all.width + 2 * MARGIN, all.height + 2 * MARGIN + head);
		}

		void paint(Graphics2D g, int top) {
			g.translate(0, top);
			if (title != null) {
				g.setColor(new Color(0xEEEEEE));
				g.fillRect(0, 0, bounds.width, 26);
				g.setColor(Color.DARK_GRAY);
				g.setFont(TITLE_FONT);
				// When the font cannot show the block title, the strip shows the block type and id
				// instead.
				g.drawString(label(title, D.s(diagram.get("type")) + " #" + diagram.get("id")), 10, 18);
				g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
			}
			g.translate(offsetX, offsetY);
			// Links are drawn before nodes, so the node boxes cover the line ends.
			for (Object o : values(diagram.get("links"))) {
				paintLink(g, (Map<?, ?>) o);
			}
			for (Object o : values(diagram.get("nodes"))) {
				paintNode(g, (Map<?, ?>) o);
			}
			// Both translations are undone in one step, so each part leaves the graphics origin
			// where it found it and the next part's top is measured from 0.
			g.translate(-offsetX, -offsetY - top);
		}

		private void paintNode(Graphics2D g, Map<?, ?> node) {
			Rectangle r = boxes.get(D.s(node.get("id")));
			String type = D.s(node.get("type"));
			// The state is looked up by node id in acts; a node with no entry keeps a white fill,
			// a grey border and a thin stroke.
			Map<?, ?> act = map(acts.get(D.s(node.get("id"))));
			String state = D.s(act.get("state"));
			Color fill = "complete".equals(state) ? new Color(0xC8E6C9) : "failed".equals(state) ? new Color(0xFFCDD2)
					: "running".equals(state) ? new Color(0xBBDEFB) : "ignored".equals(state) ? new Color(0xE0E0E0) : Color.WHITE;
			Color line = "complete".equals(state) ? new Color(0x2E7D32) : "failed".equals(state) ? new Color(0xC62828)
					: "running".equals(state) ? new Color(0x1565C0) : new Color(0x607D8B);
			// Starter types and End get an arc equal to the box height, which rounds their ends
			// fully; other nodes use a small fixed corner.
			boolean round = type != null && (type.endsWith("Starter") || "End".equals(type));
			int arc = round ? r.height : 8;
			g.setColor(fill);
			g.fillRoundRect(r.x, r.y, r.width, r.height, arc, arc);
			g.setColor(line);
			g.setStroke(new BasicStroke(state == null ? 1.2f : 2f));
			g.drawRoundRect(r.x, r.y, r.width, r.height, arc, arc);
			if (node.get("nodes") instanceof Map) {
				// 节点块：双线边框
				g.drawRoundRect(r.x + 3, r.y + 3, r.width - 6, r.height - 6, arc, arc);
			}
			g.setColor(Color.BLACK);
			g.setFont(FONT);
			String text = label(D.s(node.get("title")), type + " #" + node.get("id"));
			// Text wider than the box minus a 3-pixel inset on each side switches to a 9-point
			// font; it is neither wrapped nor clipped.
			if (g.getFontMetrics().stringWidth(text) > r.width - 6) {
				g.setFont(FONT.deriveFont(9f));
			}
			centered(g, text, r.x + r.width / 2, r.y + r.height / 2);
			// A count above 1 is drawn in the top-right corner, for example x3 for count 3.
			if (act.get("count") != null && D.i(act.get("count")) > 1) {
				g.setColor(line);
				g.drawString("x" + D.i(act.get("count")), r.x + r.width - 18, r.y + 12);
			}
		}

		private void paintLink(Graphics2D g, Map<?, ?> link) {
			// The path is copied into a new list because the box edge points are inserted at both
			// ends.
			List<Point2D> points = new ArrayList<Point2D>(path(link));
			Rectangle s = boxes.get(D.s(link.get("source")));
			Rectangle t = boxes.get(D.s(link.get("target")));
			// Links whose source or target box is unknown are skipped.
			if (s == null || t == null) {
				return;
			}
			// With no bend points the line runs between the two box centres, cut at each edge;
			// otherwise each end aims at its nearest bend point.
			Point2D first = points.isEmpty() ? center(t) : points.get(0);
			Point2D last = points.isEmpty() ? center(s) : points.get(points.size() - 1);
			points.add(0, edge(s, first));
			points.add(edge(t, last));
			// A link counts as passed when trans holds any non-null entry for its id.
			boolean passed = trans.get(D.s(link.get("id"))) != null;
			g.setColor(passed ? new Color(0x2E7D32) : new Color(0x78909C));
			g.setStroke(new BasicStroke(passed ? 2.5f : 1.2f));
			for (int i = 1; i < points.size(); i++) {
				Point2D a = points.get(i - 1);
				Point2D b = points.get(i);
				g.drawLine((int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY());
			}
			// The arrowhead follows the last segment, which always exists because both end points
			// were added above.
			arrow(g, points.get(points.size() - 2), points.get(points.size() - 1));
			// A condition is shown in square brackets and wins over the title; a title the font
			// cannot render is dropped, since label gets an empty fallback.
			String label = D.s(link.get("condition")) != null ? "[" + link.get("condition") + "]" : D.s(link.get("title"));
			if (label != null && !label.isEmpty()) {
				// The label sits beside the middle segment: with 4 points it uses the midpoint of
				// points 1 and 2, and with 3 points it uses point 1 itself.
				Point2D a = points.get(points.size() / 2 - (points.size() % 2 == 0 ? 1 : 0));
				Point2D b = points.get(points.size() / 2);
				g.setFont(FONT);
				g.setColor(Color.DARK_GRAY);
				g.drawString(label(label, ""), (int) ((a.getX() + b.getX()) / 2) + 4, (int) ((a.getY() + b.getY()) / 2) - 4);
			}
		}
	}

	private static List<Point2D> path(Map<?, ?> link) {
		List<Point2D> points = new ArrayList<Point2D>();
		Object path = link.get("path");
		if (path instanceof List) {
			for (Object o : (List<?>) path) {
				if (o instanceof Map) {
					points.add(new Point2D.Double(num(((Map<?, ?>) o).get("x"), 0), num(((Map<?, ?>) o).get("y"), 0)));
				}
			}
		}
		return points;
	}

	private static int num(Object v, int dflt) {
		return v == null || D.s(v).trim().isEmpty() ? dflt : D.i(v);
	}

	private static Point2D center(Rectangle r) {
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	/** 从方框中心指向 toward 的直线与方框边的交点 */
	private static Point2D edge(Rectangle r, Point2D toward) {
		double cx = r.getCenterX();
		double cy = r.getCenterY();
		double dx = toward.getX() - cx;
		double dy = toward.getY() - cy;
		// A target at the centre returns the centre instead of dividing by zero below.
		if (dx == 0 && dy == 0) {
			return new Point2D.Double(cx, cy);
		}
		// The direction is scaled by the smaller of the ratios that reach a side. For example, a
		// 100 by 40 box centred at (50,20) aimed at (150,20) gives sx 0.5 with sy unbounded, so
		// the point is (100,20) on the right side.
		double sx = dx == 0 ? Double.MAX_VALUE : (r.width / 2.0) / Math.abs(dx);
		double sy = dy == 0 ? Double.MAX_VALUE : (r.height / 2.0) / Math.abs(dy);
		double s = Math.min(sx, sy);
		return new Point2D.Double(cx + dx * s, cy + dy * s);
	}

	private static void arrow(Graphics2D g, Point2D from, Point2D to) {
		double angle = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
		Polygon head = new Polygon();
		head.addPoint((int) to.getX(), (int) to.getY());
		// Two points 10 pixels back along the line, each 0.4 radians to one side of it, form the
		// filled head together with the tip.
		head.addPoint((int) (to.getX() - 10 * Math.cos(angle - 0.4)), (int) (to.getY() - 10 * Math.sin(angle - 0.4)));
		head.addPoint((int) (to.getX() - 10 * Math.cos(angle + 0.4)), (int) (to.getY() - 10 * Math.sin(angle + 0.4)));
		g.fillPolygon(head);
	}

	/** 文字；本机的字体显示不了时（如没有中文字体）用 other */
	private static String label(String text, String other) {
		// canDisplayUpTo returns -1 only when every character can be shown, so any other result,
		// or a null text, picks other.
		return text == null || FONT.canDisplayUpTo(text) >= 0 ? other : text;
	}

	private static void centered(Graphics2D g, String text, int cx, int cy) {
		FontMetrics fm = g.getFontMetrics();
		// The baseline is moved by half of ascent minus descent, so the glyphs appear vertically
		// centred on cy.
		g.drawString(text, cx - fm.stringWidth(text) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
	}
}
