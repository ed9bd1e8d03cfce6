/*
 * Evaluates a condition string with an operator-precedence parser. Operands become integers,
 * comparisons and logic operators reduce them to 1 or 0, and the result is true when the final
 * value is positive. Operands are numbers or named values taken from the script engine, events,
 * held items and the party's fighters. Each call resets both stacks, so an instance evaluates one
 * expression at a time.
 */
package unnamed;

/**
 *  A class for evaluating asserts.
 */

public final class Evaluator {
  public ScriptEngine  board;
  private IntList  opStack, valStack;
  private final String  operators = new String("><=&|!()#");
  /**
   * Rows are the operator on top of opStack and columns are the incoming symbol, both in the order
   * of operators. In the result, '<' pushes, '=' pops a matched pair, '>' reduces the top operator
   * and 'E' makes evaluate return false.
   */
  private final byte []  []  precedence = {
      // >   <   =   &   |   !   (   )   #
      { '>','>','>','>','>','<','<','>','>' },
      { '>','>','>','>','>','<','<','>','>' },
      { '<','<','>','<','<','<','<','>','>' },
      { '<','<','>','>','>','<','<','>','>' },
      { '<','<','>','>','>','<','<','>','>' },
      { '>','>','>','>','>','>','<','>','>' },
      { '<','<','<','<','<','<','<','=','E' },
      { '>','>','>','>','>','>','E','>','>' },
      { '<','<','<','<','<','<','<','E','=' }, };
  private String  expression;
  private int  pos, end;
  
  
  public Evaluator(ScriptEngine board)  {
    opStack = new IntList(20);
    valStack = new IntList(20);
    this.board = board;
  }
  
  
  public final boolean  evaluate(String expression)  {
    int op;
    
    this.expression = expression;
    this.pos = 0;
    this.end = expression.length() - 1;
    valStack.clear();
    opStack.clear();
    // '#' marks the bottom of the stack. Once the input runs out, a virtual '#' is fed in, which
    // forces every pending operator to reduce. For "1&0": 1 is pushed, & is pushed over #, 0 is
    // pushed, then the virtual # reduces & to 0, so the result is false.
    opStack.push('#');
    
    while (!((this.pos > this.end) && (opStack.peek() == '#'))) {
      char symbol = (this.pos <= this.end) ? this.expression.charAt(this.pos) : '#';
      int index = this.operators.indexOf(symbol);
      
      if (index < 0)  valStack.push(readOperand());
      else {
        switch (this.precedence [this.operators.indexOf(opStack.peek())] [index]) {
          case '<':
            opStack.push(symbol);
            ++ this.pos;
            break;
            
          case '=':
            opStack.pop();  // matching pair such as '(' and ')'
            ++ this.pos;
            break;
            
          case '>':
            // Binary operators pop the right operand first and then the left, so "3<5" tests 3 <
            // 5. & and | count any positive value as true, and ! takes a single operand.
            switch (op = opStack.pop()) {
              case '<':
                op = valStack.pop();
                index = valStack.pop();
                index = (index < op) ? 1 : 0;
                break;
                
              case '>':
                op = valStack.pop();
                index = valStack.pop();
                index = (index > op) ? 1 : 0;
                break;
                
              case '=':
                op = valStack.pop();
                index = valStack.pop();
                index = (index == op) ? 1 : 0;
                break;
                
              case '|':
                op = valStack.pop();  // b
                index = valStack.pop();  // a
                index = ((index > 0) || (op > 0)) ? 1 : 0;
                break;
                
              case '&':
                op = valStack.pop();  // b
                index = valStack.pop();  // a
                index = ((index > 0) && (op > 0)) ? 1 : 0;
                break;
                
              case '!':
                op = valStack.pop();  // logical not
                index = (op > 0) ? 0 : 1;
                break;
                
              default:;
                // Never happens
                op = valStack.pop();
                index = valStack.pop();
            }
            valStack.push(index);
            break;
            
          case 'E':
            return false;
        }
      }
    }
    return (valStack.pop() > 0) ? true : false;
  }


  /**
   * Consumes letters, digits, brackets and commas up to the first other character or the end of
   * input. The increment inside the condition leaves pos one past end. A character that is neither
   * an operand nor an operator gives an empty range, which resolveOperand rejects by throwing.
   */
  private int  readOperand()  {
    final int  start = this.pos;
    char ch = this.expression.charAt(this.pos);
    
    while ((this.pos <= this.end) && ((((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))
        || ((ch >= '0') && (ch <= '9')) || (ch == '[') || (ch == ']') || (ch == ','))) && (++ this.pos <= this.end))
      ch = this.expression.charAt(this.pos);
    return resolveOperand(this.expression, start, this.pos);
  }
  
  /**
   * Each branch tests whether a name starts at i, in this order, so only the prefix counts, and
   * anything unmatched throws. event[n] and item[id,count] yield 1 or 0, while x[n] and y[n] give
   * a map sprite's tile position.
   */
  private int resolveOperand(String sym, int i, int pos) {
    if ((sym.charAt(i) <= '9') && (sym.charAt(i) >= '0'))  return GameUtils.parseRange(sym, i, pos);
    else if ((sym.indexOf("event[", i) == i)) {
      int idx;
      if (DataCache.isEventOn(idx = GameUtils.parseRange(sym, i += 6, sym.indexOf(']', i))))  return 1;
      else  return 0;
    }
    else if ((sym.indexOf("item[", i) == i)) {
      // Here comma holds the index of ']' and spot the index of ','. For item[3,2], the id 3 and
      // the count 2 are parsed from either side of spot.
      int comma = sym.indexOf(']', i += 5);
      int spot = sym.indexOf(",", i);
      if (DataCache.hasItemCount(GameUtils.parseRange(sym, i, spot), GameUtils.parseRange(sym,
          spot + 1, comma)))  return 1;
      else  return 0;
    }
    else if (sym.indexOf("choice", i) == i)  return this.board.choice;
    else if (sym.indexOf("result", i) == i)  return this.board.result;
    else if (sym.indexOf("money", i) == i)  return this.board.money;
    else if (sym.indexOf("random", i) == i)  return this.board.randomValue;
    else if ((sym.indexOf("x[", i) == i))  return this.board.mapView.getSprite(GameUtils.parseRange(sym, i += 2,
        sym.indexOf(']', i))).tileX;
    else if ((sym.indexOf("y[", i) == i))  return this.board.mapView.getSprite(GameUtils.parseRange(sym, i += 2,
        sym.indexOf(']', i))).tileY;
    else if ((sym.indexOf("verify", i) == i))  return this.board.verifyCount;
    else if ((sym.indexOf("last", i) == i))  return this.board.lastCount;
    else if ((sym.indexOf("part", i) == i))  return Integer.parseInt(GameConfig.partNumber);
    else if (sym.indexOf("ml", i) == i) {
      // Returns the highest stat (0,0) over all players, or 0 when there are none.
      int index, level = 0;
      Fighter p;
      for (index = 0; index < this.board.players.size(); index++)
        if ((p = (Fighter) this.board.players.elementAt(index)).getStat(0, 0) > level)
          level = p.getStat(0, 0);
      return level;
    }
    else if (sym.indexOf("pay", i) == i)  return this.board.checkPassed ? 1 : 0;
    else if (sym.indexOf("al", i) == i) {
      // The threshold is the first level table's first entry, plus one eighth of its length, minus
      // 2. For example, an entry of 1 and a length of 80 give 9. Returns 1 when any player's stat
      // (0,0) reaches it.
      int index, object = GameConfig.levelTables [0] [0] + GameConfig.levelTables [0].length / 8 - 2;
      Fighter p;
      for (index = 0; index < this.board.players.size(); index++)
        if ((p = (Fighter) this.board.players.elementAt(index)).getStat(0, 0) >= object)  return 1;
      return 0;
    }
    else  throw new RuntimeException();
  }
}
