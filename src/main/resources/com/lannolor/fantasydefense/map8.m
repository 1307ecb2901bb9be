# Stage 8: campaign 2, level 1.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 280
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 9 18 0 -3 -5 0 0 -3 4 0 0 -5
prop 0 9 50
prop 10 12 51
prop 1 16 57
prop 5 16 54
prop 10 8 53
prop 5 9 55
wave 0 3 30
wave 1 3 24
wave 3 3 36
wave 0 4 30
wave 1 5 24
wave 3 4 36
wave 0 6 30
wave 8 1 60
